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

/**
 * The fragment itself implements the callbacks of the tasks and dialogs it works with, so their
 * results come back through methods of this class.
 */
public class FileFragment extends Fragment implements

        SwipeRefreshLayout.OnRefreshListener,
        LoaderManager.LoaderCallbacks<Cursor>,
        MultipleDeleteInterFace,
        CopyInterface,RenameInterface,CommonShareInterface,
        ExportDialogFragment.ExportInterface, TwitterAuthenticateTask.TwitterAuthenticateTaskInterface, TweetTask.TweetTaskInterface
        , TwitterWebviewFragment.TwitterCallBackInterface, ShareSettingInterface, MoveInterface, DownloadProcessInterface,PagerFragment.UpdateListAdapterInterface,GetTokenTask.GetTokenTaskInterface {

    /**
     * Implemented by the host, which receives item selections and pager updates from this list.
     */
    public interface OnItemSelectedListener {
        public void onItemSelected(int position, String name, String path, String device_os_type, String strFileSize);

        public void updatePagerFragment(int from, String parent_path);

        public void removePager1();

        /**
         * Same as the two-argument form, with an extra load_for value passed along.
         */
        public void updatePagerFragment(int from, String parent_path, String load_for);

    }


    ShareType shareType;
    ShareTask shareTask;

    /**
     * Static, so this flag is shared by every FileFragment instance and outlives a recreated
     * fragment within the same process.
     */
    private static Boolean isBackPressed = false;

    private ActionBar actionBar;

    private boolean canPresentShareDialog;
    private boolean canPresentShareDialogWithPhotos;
    CheckBox checkBox;
    Context context;
    /**
     * Both start null and stay so until created, so any use must check for null or create them
     * first.
     */
    private CallbackManager callbackManager = null;
    private ShareDialog shareDialog = null;

    TwitterAuthenticateTask task;

    HashMap<String,String> offline_menu_item;

    private String toTweet;

    private TweetTask tweetTask;

    private String strComponentSelectedName = "";
    private DialogFragment newFragment = null;
    private View oView = null;
    public RecyclerView recyclerView = null;
    public TextView filePathView = null;
    public ImageView dummyView = null;
    private DbFileInfo fileDb = null;
    public String strSelectedDrivePath = "";
    public String strSelectedDriveName = "";
    public String strRootPhotoPath = "";

    String fileVersion;
    String filetype;
    String filename;

    String fileThumb;

    String lmd;
    private String[] permissionsRequiredToAsk;

    GetTokenTask getTokenTask;
    Intent imageReturnedIntent;
    private SwipeRefreshLayout swipeView;
    private TextView textDialogSettings;

    boolean isLoading;
    boolean moveTaskToBackCalled;
    public TextView textMiddle;
    String pasteFrom;
    public TextView textNoFile;
    boolean pauseOnScroll;
    boolean pauseOnFling;

    private Dialog dialogForOpenSettings;
    public ProgressBar titleProgressBar;
    private String isFromSearch;
    ScrollListenerForRecyclerView listener;

    private TextView countView;

    public SQLiteCursorLoader queueloader ;

    private String rawQuery;

    private String strDeviceID;

    private String strErrorMessage;
    private String strDeviceName;
    private String strSearchRoot;
    private String strSourceFolder;
    public String oldFileName;
    /**
     * This and the other Boolean fields below are boxed and start out null; unboxing one before it
     * is assigned throws a NullPointerException.
     */
    public Boolean isloaderActive;
    public Boolean isMyPhone;
    private String strRestoreStatus;
    public ActionMode oActionMode;

    private MultipleDeleteTask omultipleDeleteTask;

    private boolean isMove;

    private MoveTask moveTask;
    private CopyTask copyTask;

    private RenameTask renameTask;
    public Boolean isphonefolder_selected;
    private Boolean ismyphonefolder_selected;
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

    private int resfolderCount;

    String welcomeitemname;
    String welcomeitempath;
    public DownloadProcessTask downloadProcesstask;

    public String is_syncList;

    private int itemPostion;

    public String pathToDisplay;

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
    private Boolean neverAskAgainClickedForStorage;
    private Boolean neverAskAgainClickedForSms;
    private Boolean neverAskAgainClickedForCallLogs;
    private Boolean neverAskAgainClickedForContact;
    private Boolean neverAskAgainClickedForCalendar;
    private Boolean neverAskAgainClickedForAndroid;

    private Boolean hasAndroidPermissions;

    private String[] requestAndroidPermissions ;

    private boolean mIsBound;
    public boolean isRootPhoneFolder;
    public boolean isPhoneFolder;
    public boolean isMyPhoneFolder;
    LinearLayoutManager mLayoutManager;
    /**
     * Final, so every constructor must assign it; afterwards only its contents can change, never
     * the reference.
     */
    final HashMap<String,String> map;

    private GalleryFileUploadJobIntentService galleryFileUploadJobIntentService;

    GetQuotaTask getQuotaTask;


    boolean hasPermissions ;

    private String[] requestPermissionsforSelectAll;

    boolean showRationale;

    ArrayList<String> neverAskAgainList;

    ServiceConnection mConnection;

    public ResponseReceiverForDownload downloadReceiver;

    public FileListAdapter_new fileListAdapterNew;

    /** Shows the cancel-restore bar while files are still queued for download. */
    public class ResponseReceiverForDownload extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The intent's extras are not read; the queued count is queried again on every
                // broadcast, so the bar follows the current queue. This uses act, which must be
                // set before the receiver can fire.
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


    private BroadcastReceiver mProgressReciever ;



    private BroadcastReceiver mSelectiveProgressReciever;


    private BroadcastReceiver mProgressRecieverSync ;


    public class ResponseReceiverForUpdateFileAdapter extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            // No null check here, so fileListAdapterNew must be assigned before this receiver is
            // registered, or the broadcast throws a NullPointerException.
            fileListAdapterNew.notifyDataSetChanged();
        }
    }

    public ResponseReceiverForUpdateFileAdapter updateFileAdapterReceiver;


    boolean isActivityFreshlyStarted ;
    boolean callOnLongItemClicked;
    private String totalQuota;
    private String usedQuota;
    private String totalspace;
    private String usedspace;


    /**
     * Fetches the account quota off the main thread, then hands back to the fragment on the main
     * thread.
     */
    private class GetQuotaTask extends AsyncTask<Void,Void,Void>{

        private String result = "";
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // This runs on a worker thread, so getAccQuota must not touch views.
            result = getAccQuota();

            return null;
        }


        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Runs on the main thread after doInBackground has returned, so onQuotaTaskCompleted
            // may update views and result is already set.
            onQuotaTaskCompleted();
        }

        /**
         * Returns the text stored by doInBackground; until that finishes it still holds the
         * initial value.
         */
        public String getResult() {
            return result;
        }
    }


    public boolean mDualFragments;
    Activity act;

    boolean callItemListClicked;

    private FacebookCallback<Sharer.Result> shareCallback;


    Handler shareHandler;

    private boolean loadingStarted;

    public ActionMode.Callback fileListingActionModeCallback;


    /**
     * Null until a host listener is assigned, so calls through it depend on the host having
     * supplied one.
     */
    OnItemSelectedListener mListener;
    UpdateStarInterface updateStarCallback;

    String strSingleFolderPath;

}
