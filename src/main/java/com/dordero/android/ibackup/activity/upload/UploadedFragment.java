/*
 * Lists finished uploads of one backup type, read from the host activity's intent extras. Loader 1
 * builds an `UploadSQLiteCursorLoader` filtered on that type, and `onLoadFinished` swaps the
 * cursor into a `CompletedCursorAdapter` and toggles the loading and empty labels. A local
 * broadcast carrying progress 100 or -1, and every `onResume`, force a reload through the stored
 * loader. The receiver is registered in `onCreateView` and unregistered in `onDestroy`.
 */
package com.dordero.android.ibackup.activity.upload;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.cursorloader.UploadSQLiteCursorLoader;
import com.dordero.android.ibackup.activity.database.DbUploadInfo;

import app.backup.notification.CompletedCursorAdapter;
import app.backup.notification.UploadCursorAdapter;

public class UploadedFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

	FragmentActivity mActivity = null;
	ListView uploadqueuelv;
	UploadCursorAdapter adapter = null;
	private CompletedCursorAdapter uploadCompleteadapter = null;
	UploadSQLiteCursorLoader queueloader = null;
	private UploadSQLiteCursorLoader completeloader = null;
	boolean mIsBound = false;
	
	String StrUploadPath = null;
	private String BackupType = null;
	String strSelectedDriveName = null;

	String rawUploadQueueQuery = "SELECT * FROM uploadinfo WHERE uploadstatus=0";
	String rawUploadCompleteQuery = "SELECT * FROM uploadinfo WHERE uploadstatus=1 ORDER BY uploadfilename COLLATE NOCASE";
	String upgradeurl = "https://app.vendor.example";
	TextView loadingView,nofiles;
	ProgressDialog progressDialog = null;
	AlertDialog myStatusDialog;
	public static UploadedFragment newInstance(Bundle bundle) {
		UploadedFragment myFragment = new UploadedFragment();
		myFragment.setArguments(bundle);
		return myFragment;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a `FragmentActivity`; `onCreate` and the loader calls rely on
		// `mActivity` being set here first.
		mActivity = (FragmentActivity) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reads extras from the host activity's intent, not from the bundle passed to
		// `newInstance`.
		Bundle bundle = mActivity.getIntent().getExtras();
		if (bundle != null) {
			StrUploadPath = bundle.getString("drivepath");
			strSelectedDriveName = bundle.getString("drivename");
		}
		if (bundle != null) {
			BackupType = bundle.getString("backuptype");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.upload_completed, null);
		uploadqueuelv = (ListView) rootView
				.findViewById(R.id.uploadcompleted_listview);
		nofiles = (TextView) rootView.findViewById(R.id.no_files);
		loadingView = (TextView) rootView.findViewById(R.id.loading_files);
		getActivity().invalidateOptionsMenu();
		// Starts with a null cursor so the list has an adapter before the first load completes.
		uploadCompleteadapter = new CompletedCursorAdapter(
				mActivity.getApplicationContext(), null);
		uploadqueuelv.setAdapter(uploadCompleteadapter);
		// Uses the activity's loader manager with id 1, so an existing loader with that id is
		// reused instead of recreated.
		mActivity.getSupportLoaderManager()
		.initLoader(1, null, this);
		LocalBroadcastManager.getInstance(mActivity).registerReceiver(mProgressReciever, new IntentFilter("com.dordero.android.ibackup.upload.MyUploadQueue"));
		return rootView;
	}
	@Override
	public void onResume() {
		super.onResume();
		// `completeloader` stays null until `onCreateLoader` runs, hence the check.
		if(completeloader!=null)
			completeloader.forceLoad();
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(mProgressReciever!=null){
			try{
				LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mProgressReciever);
			}catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		DbUploadInfo sqLiteUtility = new DbUploadInfo(
				mActivity.getApplicationContext());
		loadingView.setVisibility(View.VISIBLE);
		// `BackupType` is appended as-is, so "2" yields "uploadstatus =1 AND uploadfilemime = 2".
		String filter = "uploadstatus =1 AND uploadfilemime = "+BackupType;
		// Groups by `isphoto`, then lists the newest `_id` first within each group.
		String orderBy =  "isphoto,_id DESC";
		completeloader = new UploadSQLiteCursorLoader(mActivity.getApplicationContext(), sqLiteUtility, "", null, filter , null, orderBy);
		return completeloader;
	}
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		try {
			loadingView.setVisibility(View.INVISIBLE);
			// A null cursor throws here and is only logged by the catch below.
			if (cursor.getCount() > 0) {
				nofiles.setVisibility(View.INVISIBLE);
				if (uploadCompleteadapter == null) {
					uploadCompleteadapter = new CompletedCursorAdapter(
							mActivity.getApplicationContext(), cursor);
					uploadqueuelv.setAdapter(uploadCompleteadapter);
				}
				uploadCompleteadapter.changeCursor(cursor);
			} else {
				// On an empty result the adapter's cursor is left unchanged; only the empty-state
				// label is shown.
				nofiles.setVisibility(View.VISIBLE);
				uploadqueuelv.setAdapter(uploadCompleteadapter);
			}
			uploadCompleteadapter.notifyDataSetChanged();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * Builds the same condition and order as the loader in raw SQL; a `mimeType` of "1" gives
	 * "SELECT * FROM uploadinfo WHERE uploadstatus =1 AND uploadfilemime = 1 ORDER BY isphoto,_id
	 * DESC".
	 */
	public String getFinishedQuery(String mimeType) {
		String whereClause = " WHERE uploadstatus =1 AND uploadfilemime = "+mimeType;
		String orderBy =  " ORDER BY isphoto,_id DESC";
		return "SELECT * FROM uploadinfo" + whereClause+orderBy;
	}
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
	private BroadcastReceiver mProgressReciever = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing "progress" extra reads as 0, which triggers no reload.
			final Integer nCurrentProgressValue = intent.getIntExtra("progress", 0);
			// The reload is posted to the UI thread, where the loading and empty views are later
			// updated.
			mActivity.runOnUiThread(new Runnable(){
				public void run() {
					try {
						// Reload the completed list once an upload finishes or fails
						if(nCurrentProgressValue ==100 || nCurrentProgressValue==-1)
							completeloader.forceLoad();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});			
		}
	};
}
