package com.dordero.android.ibackup.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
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
import com.dordero.android.ibackup.activity.JobIntentService.GalleryFileUploadJobIntentService;
import com.dordero.android.ibackup.activity.cursorloader.SQLiteCursorLoader;
import com.dordero.android.ibackup.activity.database.MyIBackupProvider;
import com.dordero.android.ibackup.activity.interfaces.CommonShareInterface;
import com.dordero.android.ibackup.activity.twitter.TweetTask;
import com.dordero.android.ibackup.activity.twitter.TwitterAuthenticateTask;
import com.dordero.android.ibackup.activity.twitter.TwitterWebviewFragment;
import com.dordero.android.ibackup.activity.util.CopyInterface;
import com.dordero.android.ibackup.activity.util.DownloadProcessInterface;
import com.dordero.android.ibackup.activity.util.ExportDialogFragment;
import com.dordero.android.ibackup.activity.util.GetTokenTask;
import com.dordero.android.ibackup.activity.util.ImageCache;
import com.dordero.android.ibackup.activity.util.ImageFetcher;
import com.dordero.android.ibackup.activity.util.MoveInterface;
import com.dordero.android.ibackup.activity.util.MultipleDeleteInterFace;
import com.dordero.android.ibackup.activity.util.RenameInterface;
import com.dordero.android.ibackup.activity.util.ShareSettingInterface;
import com.dordero.android.ibackup.activity.util.Utility;

public class FileFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        LoaderManager.LoaderCallbacks<Cursor>, MultipleDeleteInterFace, CopyInterface, RenameInterface, CommonShareInterface, ExportDialogFragment.ExportInterface, TwitterAuthenticateTask.TwitterAuthenticateTaskInterface, TweetTask.TweetTaskInterface,
        TwitterWebviewFragment.TwitterCallBackInterface,
        ShareSettingInterface,MoveInterface,DownloadProcessInterface,PagerFragment.UpdateListAdapterInterface, GetTokenTask.GetTokenTaskInterface {

	// -----FOR FACEBOOK--------
	private CallbackManager callbackManager = null;
	private ShareDialog shareDialog = null;
	private FacebookCallback<Sharer.Result> shareCallback;
	private boolean canPresentShareDialog;
	private boolean canPresentShareDialogWithPhotos;

	public ImageView dummyView = null;

	public ResponseReceiverForDownload downloadReceiver;
	public ResponseReceiverForUpdateFileAdapter updateFileAdapterReceiver;

	// For custom loader
	public SQLiteCursorLoader queueloader;
	private ImageFetcher tinyImageFetcher;
	private Dialog dialogForOpenSettings;
	private TextView textDialogSettings;
	
	// ////////////for service
	private boolean mIsBound;

	private GalleryFileUploadJobIntentService galleryFileUploadJobIntentService;
	private BroadcastReceiver mProgressReciever;
	private BroadcastReceiver mSelectiveProgressReciever;
	private BroadcastReceiver mProgressRecieverSync;
	boolean isActivityFreshlyStarted;//whether files have been shown previously i.e. whether this fragment has previously appeared in any other tab.
	
	public class ResponseReceiverForUpdateFileAdapter extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Any broadcast with the update action redraws the list; the intent's contents are
			// ignored.
			fileListAdapterNew.notifyDataSetChanged();
		}
		
	}

	public class ResponseReceiverForDownload extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Errors while counting pending downloads are swallowed, leaving the bar as it was.
			try {
				// show the cancel-restore bar only while downloads are pending
				if (Utility.getAllFilesForDownload_count(act, "0") > 0) {
					cancel_restore_bottom_layout.setVisibility(View.VISIBLE);
				} else {
					cancel_restore_bottom_layout.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}
	
	Activity act;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ImageCache.ImageCacheParams photoCacheParams = new ImageCache.ImageCacheParams(getActivity(),
				"thumbs");
		photoCacheParams.setMemCacheSizePercent(getActivity(), 0.1f);

		tinyImageFetcher = new ImageFetcher(getActivity(), 50);
		tinyImageFetcher.setLoadingImage(R.drawable.jpeg_ft);
		tinyImageFetcher.addImageCache(getActivity().getSupportFragmentManager(),
				photoCacheParams);
		tinyImageFetcher.setImageFadeIn(true);

		
		downloadReceiver = new ResponseReceiverForDownload();
		updateFileAdapterReceiver = new ResponseReceiverForUpdateFileAdapter();
		// The download receiver listens on the in-process LocalBroadcastManager, while the
		// adapter-update receiver below is registered on the activity. Senders must use the
		// matching broadcast mechanism, or the receiver never hears them.
		LocalBroadcastManager.getInstance(act.getApplicationContext())
				.registerReceiver(downloadReceiver,
						new IntentFilter("com.dordero.android.ibackup.Download.DownloadService"));
		galleryFileUploadJobIntentService = new GalleryFileUploadJobIntentService();
		getActivity().registerReceiver(updateFileAdapterReceiver,
				new IntentFilter("com.dordero.android.ibackup.FileFragment.updatefilelist"));
		// The SDK is initialized before the callback manager and the share dialog are created from
		// it.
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
		
		
		dialogForOpenSettings = new Dialog(act);
		dialogForOpenSettings.setContentView(R.layout.permission_open_settings_dialog);
		textDialogSettings = (TextView) dialogForOpenSettings.findViewById(R.id.textView);
		shareDialog = new ShareDialog(act);
		shareDialog.registerCallback(callbackManager, shareCallback);
		// Share support is checked once, at creation, and is not rechecked later.
		canPresentShareDialog = ShareDialog.canShow(ShareLinkContent.class);
		canPresentShareDialogWithPhotos = ShareDialog
				.canShow(SharePhotoContent.class);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Facebook login and share results come back through this activity result; without handing
		// them to the callback manager, the callbacks registered in onCreate never fire.
		callbackManager.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Returns null when the upload service is not yet available and starts binding instead, so
	 * callers must treat null as "progress unknown" and ask again later.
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
	 * The order matters: the stored file data and the upload-table row are removed first, then the
	 * loader reloads so the list drops the entry, and only then is the running upload cancelled.
	 * When the service is null nothing is removed; only a bind is started, so the caller has to
	 * stop the file again.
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
        // Both values are quoted and escaped, so a name like it's.jpg becomes 'it''s.jpg'. The
        // file name matches case-insensitively, but the destination path must match exactly.
        final String SELECT_UPLOAD_CONDITION = "uploadfilename = "
                + DatabaseUtils.sqlEscapeString(fileName)
				+ " COLLATE NOCASE AND uploaddestpath = "
				+ DatabaseUtils.sqlEscapeString(destPath);
		// A failed delete is only logged, so the row may remain.
		try{
			getActivity().getContentResolver().delete(MyIBackupProvider.CONTENT_URI_SELECTIVEUPLOAD_INFO_TABLE, SELECT_UPLOAD_CONDITION, null);
		}catch(Exception e){
			e.printStackTrace();
		}

	}

	void doUnbindService() {
		// This only clears the bound flag.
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

		// The progress receivers are registered again on every resume.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				mProgressReciever,
				new IntentFilter("com.dordero.android.ibackup.upload.MyUploadQueue"));
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				mProgressRecieverSync,
				new IntentFilter("com.dordero.android.ibackup.upload.SyncUploadTabActivity"));
		
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				mSelectiveProgressReciever,
				new IntentFilter("com.dordero.android.ibackup.upload.selectiveprogressreceiver"));
		// The first resume after a fresh start skips the reload and clears the flag. Every later
		// resume reloads the list, but only once the loader exists.
		if(!isActivityFreshlyStarted){
			if (queueloader != null) {
				refreshLoader("", 0);
			}
			
		}else{
			isActivityFreshlyStarted = false;
		}

	}

}
