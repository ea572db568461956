/*
 * Lists the uploads waiting or retrying in a local database through a cursor loader, and moves
 * each visible row's progress bar from local broadcasts while the fragment is resumed. When the
 * view is created it reads drive and backup-type extras from the host intent and starts the
 * loader. If the network is up, it also fetches the account quota on a background task, stores it
 * in preferences and checks it in handleQuotaResult. Queue actions change database rows and
 * work-manager jobs, adjust shared photo and video counters, then force the loader to reload.
 * Action dialogs share the tag "dialog", so showing one replaces the previous one and
 * dismissDialog closes whichever is open.
 */
package app.backup.notification;

import com.dordero.android.ibackup.activity.util.UtilityBackupAll;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;

import com.dordero.android.ibackup.activity.AppDialogFragment;
import com.dordero.android.ibackup.activity.ActionDialogFragment;
import com.dordero.android.ibackup.activity.BackupallActivtiy;
import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.upload.OtherFilesUploadActivity;
import com.dordero.android.ibackup.activity.workmanager.FileUploadWorkManager;

import app.backup.AppPreferences;
import app.backup.BackupManager;
import app.backup.TokenFetchTask;
import app.backup.AccountLoginHelper;
import app.backup.DiskBitmapLoader;
import app.backup.Utility;
import app.backup.XmlResponseHandler;
import com.dordero.android.ibackup.activity.cursorloader.UploadSQLiteCursorLoader;
import com.dordero.android.ibackup.activity.database.DbUploadInfo;

import androidx.work.WorkManager;

import androidx.loader.content.Loader;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

/**
 * Serves as its own loader callback for the upload cursor and as the listener that receives
 * upgrade-token results in onResult.
 */
public class UploadProgressFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, TokenFetchTask.ResultListener{
	
	/**
	 * Set in onAttach and used by nearly every method, so those methods require the fragment to be
	 * attached; appContext is kept for work that may outlive the activity.
	 */
	FragmentActivity activity;
	Context appContext;
	
	ListView uploadListView;
	TextView loadingView;
	TextView noFilesView;
	private UploadCursorAdapter uploadAdapter = null;
	private UploadSQLiteCursorLoader cursorLoader = null;
	
	/**
	 * Filled from the host intent's extras in onCreateView and left null when there are none;
	 * removeUpload reads backupType, where "0" selects the photo counters and "1" the video
	 * counters.
	 */
	String drivePath = null;
	String backupType = null;
	String driveName = null;
	
	private DialogFragment dialogFragment = null;
	/**
	 * Raw byte counts as strings, read from preferences after a successful quota fetch; the label
	 * fields hold the same values formatted by formatSize.
	 */
	private String totalQuota = "";
	String totalQuotaLabel = "";
	String usedQuotaLabel = "";
	private String usedQuota = "";
	String serverUrl = "https://app.cloudstore.example";
	TokenFetchTask upgradeTask;
	
	private DiskBitmapLoader uploadLoaderRef = null;
	private QuotaFetchTask quotaTask;
	
	/**
	 * Shows rows whose uploadstatus is 0 or 2. Photos sort first, then status 2 before status 0
	 * within each group, then insertion id.
	 */
	String cursorSelection = "uploadstatus=0 OR uploadstatus=2";
	String cursorSortOrder = "isphoto DESC, uploadstatus DESC,_id";
	
	public Intent pendingIntent = null;
	
	public static UploadProgressFragment newInstance(Bundle args) {
		UploadProgressFragment fragment = new UploadProgressFragment();
		fragment.setArguments(args);
		return fragment;
	}
	

	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
	}
	
	/**
	 * The cast requires the host to be a FragmentActivity, because the support loader and fragment
	 * managers are taken from it later.
	 */
	@Override
	public void onAttach(Activity activity) {

		this.activity = (FragmentActivity)activity;
		super.onAttach(activity);
		appContext = activity.getApplicationContext();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflator, ViewGroup container, Bundle savedInstanceState) {
	    	
	    View view = inflator.inflate(R.layout.upload_inprogress, container, false);
	    uploadListView = (ListView) view.findViewById(R.id.uploadinprogress_listview);
	    noFilesView = (TextView) view.findViewById(R.id.no_files);
	    loadingView = (TextView) view.findViewById(R.id.loading_files);
	    
	    // Both extras reads are guarded by the same null check, so a missing bundle leaves all
	    // three fields null.
	    Intent intent = this.activity.getIntent();
	    Bundle bundle = intent.getExtras();
		if (bundle != null)
		{
			drivePath = bundle.getString("drivepath");
			driveName = bundle.getString("drivename");
			
		}
		if (bundle != null)
		{
			backupType = bundle.getString("backuptype");
			
		}

	    // The adapter starts with no cursor, and onLoadFinished supplies rows once the loader
	    // delivers them.
	    uploadAdapter = new UploadCursorAdapter(activity.getApplicationContext(), null, this);
		uploadListView.setAdapter(uploadAdapter);
		
		// Loader id 0 lives on the activity's loader manager, so an existing loader with that id
		// is reused and onCreateLoader runs only when none exists.
		activity.getSupportLoaderManager().initLoader(0, null, this);
		
		
		// The quota task runs on the thread pool so it does not wait behind other AsyncTasks, and
		// its outcome is handled on the main thread by handleQuotaResult.
		if (Utility.isNetworkAvailable(activity.getApplicationContext())) {
			quotaTask = new QuotaFetchTask();
			quotaTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
		}
		
	    return view;
	}
	
	    
	    @Override
	    public void onDestroy() {
	    	super.onDestroy();
	    	
	    	// The receiver may already have been unregistered in onPause, so failures here are
	    	// printed and teardown continues.
	    	if (progressReceiver != null) {
				try {
					Utility.unregisterLocalReceiver(requireActivity().getApplicationContext(), progressReceiver);
				} catch (IllegalStateException e) {
					
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					
					e.printStackTrace();
				}
			}
	    	
	    	// shouldRefresh is set only when this fragment did not launch an activity through its
	    	// overridden startActivity methods.
	    	if (!launchedActivity) {
	    		shouldRefresh = true;
	    	}
	    }
	    
	    boolean shouldRefresh = false;
	    boolean launchedActivity = false;
	    
	    @Override
	    public void onDestroyView() {
	    	super.onDestroyView();
	    }
	    
	    /**
	     * Marks that this fragment started the activity, so onDestroy does not request a refresh.
	     */
	    @Override
	    public void startActivity(Intent intent) {
	    	// Every launch from this fragment, including openWebBackup, passes through here, so
	    	// onDestroy can tell a launch apart from an ordinary teardown.
	    	shouldRefresh = false;
	    	launchedActivity = true;
	    	super.startActivity(intent);
	    }
	    
	    
	    
	    @Override
	    public void startActivityForResult(Intent intent, int requestCode) {
	       
	        // Applies the same flag handling as startActivity to launches that expect a result.
	        shouldRefresh = false;
	        launchedActivity = true;
	        super.startActivityForResult(intent, requestCode);
	    }

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		DbUploadInfo dao = new DbUploadInfo(activity.getApplicationContext());
		// The loading text stays visible until onLoadFinished hides it, whichever branch that
		// takes.
		loadingView.setVisibility(View.VISIBLE);
		// The selection and sort fields decide which rows the list shows, and startUploadQueue
		// passes the same two status values to its cleanup.
		cursorLoader = new UploadSQLiteCursorLoader(activity.getApplicationContext(), dao, "", null, cursorSelection, null, cursorSortOrder);
		
		
		return cursorLoader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		
		// Any failure, such as a null cursor, is printed and swallowed, so the list keeps its
		// previous state.
		try {
			loadingView.setVisibility(View.INVISIBLE);
			if (data.getCount() > 0) {
				noFilesView.setVisibility(View.INVISIBLE);
				if (uploadAdapter == null) {
					uploadAdapter = new UploadCursorAdapter(activity.getApplicationContext(), data, this);
					uploadListView.setAdapter(uploadAdapter);
				}
				// Swaps in the fresh rows, then sends an ordered broadcast so other screens
				// listening for the list-update action can refresh too.
				uploadAdapter.changeCursor(data);
				Intent tabIntent = new Intent("com.dordero.android.ibackup.upload.MyUploadQueue.Updatelist");
				activity.getApplicationContext().sendOrderedBroadcast(tabIntent, null);
				
				String isPhoto = "0";

				// The count comes from Utility.getRecordCountByPath with "0", and it is passed to
				// the notifier only when it is non-zero.
				int activeUploadCount = Utility.getRecordCountByPath(activity.getApplicationContext(), isPhoto);
				BackupNotificationManager myNotifier = BackupNotificationManager.getInstance();
				if ( activeUploadCount != 0 ) {
					myNotifier.showCompletedUploads(activity.getApplicationContext(), activeUploadCount, 0);
				}

			} else {
				noFilesView.setVisibility(View.VISIBLE);
				// An empty result also clears the static selection lists shared with other
				// screens, so stale selections do not remain after the queue drains.
				clearUploadLists();
			}
		uploadAdapter.notifyDataSetChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's cursor so the list stops using data the loader is releasing.
		uploadAdapter.changeCursor(null);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume picks up rows that changed while the fragment was paused and
		// no broadcasts were received.
		if (cursorLoader != null) {
			cursorLoader.forceLoad();
		}
		// Registration here, paired with unregistration in onPause, limits progress updates to the
		// resumed state.
		Utility.registerLocalReceiver(requireActivity().getApplicationContext(), progressReceiver, new IntentFilter("com.dordero.android.ibackup.upload.MyUploadQueue"));
	}
	
	@Override
	public void onPause() {
		super.onPause();
		try {
			Utility.unregisterLocalReceiver(requireActivity().getApplicationContext(), progressReceiver);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	/**
	 * Progress receiver. It is registered in onResume and unregistered in onPause, so it only
	 * updates rows while this fragment is resumed. Views are touched only inside runOnUiThread.
	 */
	private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
		 // The reads and parsing happen on the receiving thread, and all view changes are posted
		 // to the UI thread.
		 @Override
		 public void onReceive(Context context, Intent intent) {
			// Get extra data included in the Intent
				final String path = intent.getStringExtra("path");
				// A missing "progress" extra reads as 0, which only takes the ordinary progress
				// branch below.
				final Integer progress = intent.getIntExtra("progress", 0);
				final String uploadResult = intent.getStringExtra("uploadresult");
				intent.getStringExtra("uploadpath");
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						try {
							int count = uploadListView.getChildCount();
							ProgressBar progresBar = null;
							TextView waitTxv = null;
							View v = null;
							// Rows are matched by content description, which holds the file path;
							// the search stops at four children, and an exception while reading a
							// child skips that child.
							for (int n = 0; n <= count && n < 4; n++) {
								try {
									v = uploadListView.getChildAt(n);
									
			
									if (v.getContentDescription().equals(path)) {
										break;
									}
									v = null;
									
								} catch (Exception eee) {
									
		
								}
							}
							
							// Whether or not a row was found, the lookups below are null-guarded,
							// so a broadcast for an off-screen file can still reach the reload and
							// dialog logic.
							if (v != null) {
								progresBar = (ProgressBar) v.findViewById(R.id.id_upload_progress);
							}
							if (v != null) {
								waitTxv = (TextView) v.findViewById(R.id.id_upload_wait);
							}
							if (progresBar != null) {
								progresBar.setVisibility(View.VISIBLE);
							}	
							if (waitTxv != null) {
								waitTxv.setVisibility(View.GONE);
							}
							
							// Progress 100 or -1 ends an upload. The quota-exceeded message
							// reloads and shows dialog 26, any other result except SUCCESS fills
							// the bar and reloads, and SUCCESS does nothing more here.
							if (progress == 100 || progress == -1) {
								
								if (uploadResult != null && uploadResult.equalsIgnoreCase("Your account has exceeded the quota. Upgrade to continue.")) {
									cursorLoader.forceLoad();
									showActionDialog(26);
								} else if (uploadResult != null && !uploadResult.equalsIgnoreCase("SUCCESS")) {
									if (progresBar != null) {
										progresBar.setProgress(100);
									}
								
									cursorLoader.forceLoad();
								}
							} else {
								// The bar only moves forward: at 40, a broadcast of 30 is ignored
								// and one of 55 is applied, so late or out-of-order broadcasts
								// cannot move it back.
								if (progresBar != null && progress > progresBar.getProgress()) {
									progresBar.setProgress(progress);
								}
							}	
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				});
		 }
	 };
	/**
	 * Created while the fragment is constructed, so messages are handled on that thread's looper;
	 * worker threads use it to have dismissDialog run there instead of on themselves.
	 */
	public Handler refreshHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            dismissDialog();
        }
    };
	    
	/**
	 * Shows dialog 25, then does all queue changes on a new thread. It clears selections, cancels
	 * every job with the upload work tag, resets the chosen category's status and preference set,
	 * removes that category's rows, and reloads the list.
	 */
	public void startUploadQueue(final String category, final ArrayList<String> path) {
		showActionDialog(25);
		Runnable networkTask = new Runnable() {
			@Override
			public void run() {
				clearUploadLists();
				WorkManager.getInstance(appContext.getApplicationContext()).cancelAllWorkByTag("ibackupUploadServiceWorkManagerTag");
				// Categories "0", "1", "4" and "3" map to photos, videos, music and other files;
				// any other value skips the status reset but still runs the cleanup below.
				if (category.equals("0")) {
					UtilityBackupAll.setPhotoStatus(true);
					UtilityBackupAll.setAutoCameraPhotosStatus(false);
					UtilityBackupAll.setProgress_Type("Photos", false);
					UtilityBackupAll.settext_Type("Photos", "Waiting to upload...");
					UtilityBackupAll.removefromPrefSet(appContext, "Photos");
				} else if (category.equals("1")) {
					UtilityBackupAll.setVideoStatus(true);
					UtilityBackupAll.setAutoCameraVideosStatus(false);
					UtilityBackupAll.setProgress_Type("Videos", false);
					UtilityBackupAll.settext_Type("Videos", "Waiting to upload...");
					UtilityBackupAll.removefromPrefSet(appContext, "Videos");
				} else if (category.equals("4")) {
					UtilityBackupAll.setMusicStatus(true);
					UtilityBackupAll.setProgress_Type("Music", false);
					UtilityBackupAll.settext_Type("Music", "Waiting to upload...");
					UtilityBackupAll.removefromPrefSet(appContext, "Music");
				} else if (category.equals("3")) {//OTHER FILES
					UtilityBackupAll.setOtherfileStatus(true);
					UtilityBackupAll.setProgress_Type("OtherFiles", false);
					UtilityBackupAll.settext_Type("OtherFiles", "Waiting to upload...");
					UtilityBackupAll.removefromPrefSet(appContext, "OtherFiles");
				}
				// Passes the category together with the same two status values that
				// cursorSelection shows.
				UtilityBackupAll.delete_loader(appContext, category, "0", "2");
				Utility.sendAdapterUpdate(activity.getApplicationContext());
				// Dismisses dialog 25 before the reload is posted, so the dialog closes as soon as
				// the database work is finished.
				refreshHandler.sendEmptyMessage(0);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (cursorLoader != null) {
							cursorLoader.forceLoad();
						}
					}
				});
				// Only photos and videos keep pending counters, so only those categories adjust
				// them.
				if (category.equals("0")) {
					applyUploadCompletion(4);
				} else if (category.equals("1")){
					applyUploadCompletion(5);
				}
			}
			
		}; 
		
		Thread uploadQueueThread = new Thread(networkTask);
		uploadQueueThread.start();
	}

	/**
	 * Updates the entry for this path using the statuses "0" and "2", then cancels all running
	 * uploads on a worker thread. The list is reloaded once right away and again after the worker
	 * finishes.
	 */
	public void startFileUpload(final String filePath) {
		showActionDialog(25);
		Runnable networkTask = new Runnable() {
			@Override
			public void run() {
				Utility.updateDeviceEntry(activity.getApplicationContext(), filePath, "0", "2");
				Utility.sendAdapterUpdate(activity.getApplicationContext());
				FileUploadWorkManager.cancelAllUploads(activity.getApplicationContext(), "");
				refreshHandler.sendEmptyMessage(0);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (cursorLoader != null) {
							cursorLoader.forceLoad();
						}
					}
				});
			}
			
		}; 
		
		Thread uploadQueueThread = new Thread(networkTask);
		uploadQueueThread.start();
		
		if (cursorLoader != null) {
			cursorLoader.forceLoad();
		}
	}
	
	public void removeUpload(String path, int index) {
		// The database delete happens before the reload, so the reloaded cursor no longer contains
		// the row; the work cancellation then stops any job still running for this path.
		Utility.deleteUpload(activity.getApplicationContext(), path, index);
		clearUploadLists();
		if (cursorLoader != null) {
			cursorLoader.forceLoad();
		}
		FileUploadWorkManager.cancelUpload(appContext.getApplicationContext(), path);
		// backupType comes from the intent extras, and values other than "0" and "1" leave the
		// counters unchanged.
		if (backupType.equalsIgnoreCase("0")) {
			decrementUploadCount(4);
		} else if (backupType.equalsIgnoreCase("1")) {
			decrementUploadCount(5);
		}
	}
	
	/**
	 * Sets the combined photo-and-video total to the absolute difference between it and the
	 * category's selected count. For example, a total of 10 with 3 selected photos becomes 7, and
	 * 12 selected against 10 gives 2. It then zeroes the selected and processed counts and clears
	 * the category's activity flag.
	 */
	private void applyUploadCompletion(int completedType) {
		
		int totalPendingUpload = UtilityBackupAll.getTotalFileCountOfPhotosAndVideosFromPref(activity.getApplicationContext());
		if (completedType == 4) {
			int completedUploads = UtilityBackupAll.getSelectedPhotosCountForUpload(activity.getApplicationContext());
			int diff = 0;
			
			if (completedUploads > totalPendingUpload) {
				diff = completedUploads - totalPendingUpload;
			} else if (totalPendingUpload > completedUploads) {
				diff = totalPendingUpload - completedUploads;
			}
			UtilityBackupAll.updateTotalFileCountOfPhotosAndVideosInPref(activity.getApplicationContext(), diff);
			UtilityBackupAll.updateSelectedPhotosCountForUpload(activity.getApplicationContext(), 0);	
			UtilityBackupAll.updateProcessedCountOfPhotosInPref(activity.getApplicationContext(), 0);
			BackupallActivtiy.isBackupStarted = false;
			
		} else if (completedType == 5) {
			int completedUploads = UtilityBackupAll.getSelectedVideosCountForUpload(activity.getApplicationContext());
			int diff = 0;
			
			if (completedUploads > totalPendingUpload) {
				diff = completedUploads - totalPendingUpload;
			} else if (totalPendingUpload > completedUploads) {
				diff = totalPendingUpload - completedUploads;
			}    
			UtilityBackupAll.updateTotalFileCountOfPhotosAndVideosInPref(activity.getApplicationContext(), diff);
			UtilityBackupAll.updateSelectedVideosCountForUpload(activity.getApplicationContext(), 0);	
			UtilityBackupAll.updateProcessedCountOfVideosInPref(activity.getApplicationContext(), 0);
			BackupallActivtiy.videosDone = false;
		}
	}
	
	/**
	 * Subtracts one from both the combined total and the category's selected count, for example 7
	 * and 3 become 6 and 2. Counts are not clamped at zero.
	 */
	private void decrementUploadCount(int completionType) {
		int totalPendingUpload = UtilityBackupAll.getTotalFileCountOfPhotosAndVideosFromPref(activity.getApplicationContext());
		
		if (completionType == 4) {
			int completedUploads = UtilityBackupAll.getSelectedPhotosCountForUpload(activity.getApplicationContext());
			UtilityBackupAll.updateTotalFileCountOfPhotosAndVideosInPref(activity.getApplicationContext(), totalPendingUpload - 1);
			UtilityBackupAll.updateSelectedPhotosCountForUpload(activity.getApplicationContext(), completedUploads - 1);
			
		} else if (completionType == 5) {
			int completedUploads = UtilityBackupAll.getSelectedVideosCountForUpload(activity.getApplicationContext());
			UtilityBackupAll.updateTotalFileCountOfPhotosAndVideosInPref(activity.getApplicationContext(), totalPendingUpload - 1);
			UtilityBackupAll.updateSelectedVideosCountForUpload(activity.getApplicationContext(), completedUploads - 1);
			
		}
		
	}
	
	/**
	 * These static collections are shared with other screens, and this method is called from both
	 * the UI thread and the startUploadQueue worker.
	 */
	protected void clearUploadLists() {
		OtherFilesUploadActivity.uploadSelected.clear();
		OtherFilesUploadActivity.pendingSelected.clear();
		OtherFilesUploadActivity.backupAllSelected.clear();
		OtherFilesUploadActivity.pendingUploadPaths.clear();
		
		UtilityBackupAll.clearOtherfilesList();
		UtilityBackupAll.clearOtherfilesFromAccessRestore();
	}

	/**
	 * The "upgrade" tag is what removeUpgradeFragment looks up when the token result arrives.
	 */
	void showUpgradeDialog(int actionID) {
	    new AppDialogFragment(actionID).show(getParentFragmentManager(), "upgrade");
	}
	public void showActionDialog(int actionID) {
		// Removing any earlier "dialog" in the same transaction that shows the new one keeps at
		// most one action dialog open. In this code, ID 25 is shown during queue work and 26 on
		// quota problems.
		FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
	    Fragment prev = activity.getSupportFragmentManager().findFragmentByTag("dialog");
	    if (prev != null) {
	        ft.remove(prev);
	    }
	    dialogFragment = new ActionDialogFragment(this, actionID);
	    dialogFragment.show(ft, "dialog");
	}
	
	/**
	 * Any failure, such as the fragment no longer being attached, is ignored, so a late handler
	 * message does nothing.
	 */
	public void dismissDialog() {
		try {
			DialogFragment df = (DialogFragment) getParentFragmentManager()
			.findFragmentByTag("dialog");
			if (df != null) df.dismiss();
		} catch (Exception e) {
			
		}
	}
	
	
	/**
	 * Runs fetchAccountQuota off the main thread and keeps its message; onPostExecute then calls
	 * handleQuotaResult on the main thread, which reads that message through the quotaTask field.
	 */
	private class QuotaFetchTask extends AsyncTask<Void, Void, Void> {
		private String result = "";
		
		@Override
		protected Void doInBackground(Void... arg0) {
			result = fetchAccountQuota();
			return null;
		}
		
		public String getResult() {
			return result;
		}

		@Override
		protected void onPostExecute(Void results) {
			super.onPostExecute(results);
			handleQuotaResult();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}
	
	/**
	 * Must run after quotaTask has finished, because it reads the stored message and relies on
	 * fetchAccountQuota having already written the quota values to preferences.
	 */
	public void handleQuotaResult() {
		SharedPreferences preferences;
		String result = quotaTask.getResult();
		
		dismissDialog();
		
		if (result != null && result.equalsIgnoreCase("SUCCESS")) {
			preferences = AppPreferences.getPreferences();
			totalQuota = preferences.getString("synctotalquota", totalQuota);
			usedQuota = preferences.getString("syncusedquota", usedQuota);
			// The labels are formatted before the empty check, so a missing value still gives "0.0
			// KB" labels.
			totalQuotaLabel = formatSize(totalQuota);
			usedQuotaLabel = formatSize(usedQuota);
			if ("".equals(totalQuota) || "".equals(usedQuota)) {
				return;
			}
			Double totalQty = Double.parseDouble(totalQuota);
			Double usedQty = Double.parseDouble(usedQuota);
		
			boolean quotaOK = true;
			// When a total recorded at an earlier overflow exists, the quota counts as OK only if
			// the current total is larger, for example 10 GB now against 5 GB recorded. Otherwise
			// used must be below total.
			if (preferences.contains("totalQuotaWhenQuotaExceeded")) {
				Double prevTotalQuota = Double.parseDouble(preferences.getString("totalQuotaWhenQuotaExceeded", usedQuota));
				quotaOK = prevTotalQuota < totalQty;
			} else {
				quotaOK = usedQty < totalQty;
			} 
		
			if (!quotaOK) {
				clearQuotaFullFlag();
			}
		} else if (result != null) {
			// Credential and account-state errors wipe stored data and restart the app, while
			// maintenance and unknown errors only show a toast.
			if (result.toLowerCase().indexOf("invalid username or password") != -1 || result.equalsIgnoreCase("INVALID PASSWORD") || result.equalsIgnoreCase("INVALID USER") || result.equalsIgnoreCase("you are trying to access a canceled account.")) {
				Utility.clearAllAndRestart(activity);
				Toast.makeText(activity, "Enter a valid username/email or password to access your account", Toast.LENGTH_SHORT).show();
			} else if (result.indexOf("INVALID SERVER ADDRESS") != -1) {
				repairServerAddress();
			} else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
				Utility.clearAllAndRestart(activity);
				Utility.showShortToast(activity, activity.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
			} else if (result.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")) {
				Utility.clearAllAndRestart(activity);
				Utility.showShortToast(activity, getResources().getString(R.string.account_not_yet_configured));
			} else if (result.indexOf("Your account is temporarily unavailable") != -1) {
				Utility.showShortToast(activity, activity.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
			} else {
				Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	
	private void clearQuotaFullFlag() {
		// Reached only when the quota check fails. A true result from resetQuotaState records
		// "isquotafull" as "false" with a synchronous commit, and false shows dialog 26.
		Boolean isConnected = Utility.resetQuotaState(activity.getApplicationContext(), usedQuota, totalQuota);
		if (isConnected) {
			SharedPreferences preferences = AppPreferences.getPreferences();
			Editor editor = preferences.edit();
			editor.putString("isquotafull", "false");
			editor.commit();
		} else {
			showActionDialog(26);
		}
	}
	
	private String fetchAccountQuota() {
		SharedPreferences preferences = AppPreferences.getPreferences();
		String userId = preferences.getString("username", "");
		String password = preferences.getString("password", "");
		String serverName = preferences.getString("servername", "");
		String pvtkey = preferences.getString("encpassword", "");
		// The stored key is decrypted only when present, so an empty value is sent as no key at
		// all.
		if (pvtkey != null && !pvtkey.equalsIgnoreCase("")) {
			pvtkey = Utility.decryptPassword(activity, pvtkey);
		}
		
		// The request goes to the quota endpoint on the stored server name, so an empty name
		// produces an unusable URL.
		String urlString = "https://" + serverName + "/sc/evs/getAccountQuota";
		
		InputStream istream = null;
		
		ByteArrayOutputStream baos = null;
		String message = null;
		
		try {
			istream = openQuotaConnection(urlString, userId, password, pvtkey);
			baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[8 * 1024];
			int len;

			// Reads the whole body in 8 KB chunks until end of stream, so the XML parser receives
			// the complete response.
			while ((len = istream.read(buffer)) >= 0) {
				baos.write(buffer, 0, len);
			}
			
			byte[] result = baos.toByteArray();
			String res = new String(result,"UTF-8");
			
			if (res.trim().equals("")) {
				message = "Server not responding";
			} else {
				XmlResponseHandler parser = new XmlResponseHandler(8, activity);
				parser.parseString(res);
				String status = parser.getResult();

				// SUCCESS is returned even when there are no items, and the preferences are
				// written only when a total quota is present.
				if (status.equalsIgnoreCase("SUCCESS")) {
					ArrayList<Hashtable<String, String>> userSettings = parser.getItems();
					if (userSettings != null && userSettings.size() > 0) {
						Hashtable<String, String> qu = userSettings.get(0);
						String quota = qu.get("totalquota");
						String usedQuota = qu.get("usedquota");
						String fileCount = qu.get("filecount");
						if (quota != null) {
							Editor editor = preferences.edit();
							editor.putString("synctotalquota", quota);
							editor.putString("syncusedquota", usedQuota);
							editor.putString("syncfilecount", fileCount);		
							editor.commit();
						}
					}
					message = "SUCCESS";
				} else if (status.indexOf("INVALID SERVER ADDRESS") != -1) {
					// message stays null; the address is repaired in the background
					repairServerAddress();
				} else {
					message = parser.getErrorMessage();
				}
			}
		} catch (ClientProtocolException cpe) {
			message = "Protocol not working(401 Unauthorised.) ";
		} catch (IOException ioe) {
			String certMessage = appContext.getResources().getString(R.string.client_certificate_exception);
			// openQuotaConnection reports a socket-factory failure with exactly this certificate
			// string, so matching it separates certificate trouble from ordinary connectivity
			// errors.
			message = certMessage.equals(ioe.getMessage()) ? certMessage : "No Internet Connection";
		} catch (Exception e) {
			message = "Operation failed.Try again.";
		} finally {
			// Both streams are closed on every path, and an error during closing is only printed.
			try {
				if (istream != null) {
					istream.close();
				}
				if (baos != null) {
					baos.close();
				}
			} catch (Exception e) {
				
				e.printStackTrace();
			}
		}
		return message;
	}
	
	/**
	 * Converts a byte count using binary units with two decimals rounded half-up. For example,
	 * "1610612736" becomes "1.5 GB" and "5242880" becomes "5.0 MB". Because the comparisons are
	 * strict, exactly 1048576 becomes "1024.0 KB", and text that cannot be parsed becomes "0.0
	 * KB".
	 */
	private String formatSize(String size) {
		double qty = 0;
		try {
			qty = Double.valueOf(size);
		} catch (Exception e) {}
		
		if (qty > 1073741824.0) {
			BigDecimal bd = new BigDecimal(qty/1073741824.0).setScale(2, BigDecimal.ROUND_HALF_UP);
			size = String.valueOf(bd.doubleValue()) + " GB";
		} else if (qty > 1048576.0) {
			BigDecimal bd = new BigDecimal(qty/1048576.0).setScale(2, BigDecimal.ROUND_HALF_UP);
			size = String.valueOf(bd.doubleValue()) + " MB";
		} else {
			BigDecimal bd = new BigDecimal(qty/1024).setScale(2, BigDecimal.ROUND_HALF_UP);
			size = String.valueOf(bd.doubleValue()) + " KB";
		} 
			
		return size;
	}
	
	/**
	 * Starts its own thread even when called from a worker, and nothing waits for the lookup to
	 * finish.
	 */
	private void repairServerAddress() {
		Runnable addressFetchTask = new Runnable() {
			@Override
			public void run() {
				SharedPreferences preferences = AppPreferences.getPreferences();
				String userId = preferences.getString("username", "");
				String password = preferences.getString("password", "");
				AccountLoginHelper.fetchServerAddress(userId, password, appContext);
			}
			
		};
		
		Thread addressFetchThread = new Thread(addressFetchTask);
		addressFetchThread.start();
	}
	/**
	 * Posts form-encoded credentials over HTTPS with the app's socket factory and returns the
	 * response stream, which the caller must close. When the response is marked gzip, the stream
	 * is wrapped so the caller reads plain bytes.
	 */
	private InputStream openQuotaConnection(String urlString, String uid, String pwd, String pvtkey) throws ClientProtocolException, IOException {
		if (pvtkey == null) pvtkey = "";
		
		String loginParams = "";
		
		InputStream istream = null;

		try {
		// URLEncoder turns special characters into form encoding, for example "a b" becomes "a+b",
		// so the credentials cannot break the parameter list.
		loginParams = "uid=" + URLEncoder.encode(uid, "UTF-8") + "&pwd=" + URLEncoder.encode(pwd, "UTF-8");
		if (!pvtkey.equals("")) {
			loginParams += "&pvtkey=" + URLEncoder.encode(pvtkey, "UTF-8");
		}

			URL url = new URL(urlString);
			javax.net.ssl.HttpsURLConnection connection = (javax.net.ssl.HttpsURLConnection) url
					.openConnection();
			try {
				javax.net.ssl.SSLSocketFactory sslsockfactory = Utility.createPingSocketFactory(requireActivity().getApplicationContext());
				connection.setSSLSocketFactory(sslsockfactory);
			} catch (CertificateException |NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
				
				// Certificate and key setup errors are converted into an IOException whose message
				// fetchAccountQuota recognises.
				throw new IOException(requireActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setRequestProperty("User-Agent", "CloudStore-Android(" + Utility.getVersionName(requireActivity().getApplicationContext()) + ")");
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			
			// The body has to be written and closed before getInputStream, which sends the request
			// and waits for the response.
			DataOutputStream dataOS = new DataOutputStream(connection.getOutputStream());

			dataOS.writeBytes(loginParams);

			dataOS.flush();
			dataOS.close();

			istream = connection.getInputStream();
			String encoding = connection.getContentEncoding();
			if ((encoding != null) && encoding.equalsIgnoreCase("gzip")) {
				istream = new GZIPInputStream(istream);
			}
		} catch (ClientProtocolException cpe) {
			throw new ClientProtocolException(cpe.getMessage());
		} catch (IOException ioe) {
			throw ioe;
		}

		
		return istream;

	}
	
	/**
	 * Expects "STATUS:token". "SUCCESS:abc" opens the web page with "abc", and any other status
	 * shows the text after the first colon as a toast. A result without a colon only closes the
	 * dialog.
	 */
	@Override
	public void onResult(String result) {
		removeUpgradeFragment();
		if (result.indexOf(":") != -1) {
			// Only the text between the first and second colon is used, so "ERROR:a:b" shows "a".
			String[] parts = result.split(":");
			String token = parts[1];
			if (parts[0].equalsIgnoreCase("SUCCESS")) {
				openWebBackup(token);
			} else {
				Utility.showShortToast(activity.getApplicationContext(), token);
			}
		}
	}
	
	void removeUpgradeFragment() {
		androidx.fragment.app.Fragment prev = getParentFragmentManager().findFragmentByTag("upgrade");
		if (prev != null) {
			FragmentTransaction ft = getParentFragmentManager().beginTransaction();
			ft.remove(prev);
			ft.commit();
		}
	}
	
	/**
	 * Goes through this fragment's startActivity override, so launchedActivity is set and
	 * onDestroy does not request a refresh.
	 */
	public void openWebBackup(String token) {
		
		String baseURL = "https://www5.cloudstore.example/webapp/desktop/Auto?token=";
		String updateUrl = baseURL + token;
		
		Intent intent = new Intent(Intent.ACTION_VIEW);
		
		intent.setData(Uri.parse(updateUrl));
		
		startActivity(intent);
	}
	
	/**
	 * Shows upgrade dialog 0, then fetches a token with the "upgrade" argument; the result returns
	 * through onResult, which closes the dialog. On newer platforms the fetch runs on the thread
	 * pool, and older ones use the default executor.
	 */
	public void checkQuotaAsync() {
		SharedPreferences preferences = AppPreferences.getPreferences();
		preferences.getString("username", null);
		preferences.getString("password", null);
		showUpgradeDialog(0);
		upgradeTask = new TokenFetchTask(activity.getApplicationContext(), this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			upgradeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"upgrade"});
		} else {
			upgradeTask.execute(new String[]{"upgrade"});
		}	
	}
	
}
