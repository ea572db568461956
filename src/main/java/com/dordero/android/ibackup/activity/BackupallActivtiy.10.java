package com.dordero.android.ibackup.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.loader.app.LoaderManager;
import app.backup.BackupAllAdapter;
import app.backup.BackupManager;
import app.backup.PermissionBaseActivity;
import app.backup.TokenFetchTask;
import app.backup.Utility;
import java.io.File;
import java.util.ArrayList;

@SuppressLint("NewApi")
public class BackupallActivtiy extends PermissionBaseActivity implements
		LoaderManager.LoaderCallbacks<Cursor>, TokenFetchTask.ResultListener {

	/**
	 * These static fields are shared by every instance and outlive a recreated activity.
	 */
	public static ArrayList<String> backupFolders = new ArrayList<>();
	private String[] activeTypes;
	ListView listView;
	BackupAllAdapter adapter;
	private TextView dialogText;
	private Dialog permissionDialog;
	private ArrayList<String> filePaths;
	File backupDir;

	TextView fileCountText;
	ProgressBar progressBar;
	CheckBox selectAllCheckBox;
	ImageView checkBoxImage;
	public static int pendingCount;
	private BroadcastReceiver adapterUpdateReceiver;
	public static int selectedCount = 0;

    public enum BackupCategory {
		Contacts, Calendar, Sms, CallLogs, Music, Photos, Videos, OtherFiles, empty
    }

	private class BackupTask extends AsyncTask<Void, Void, Void> {

		private String result = "";
		private BackupallActivtiy activity;

		public BackupTask(BackupallActivtiy activity) {
			this.activity = activity;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Fetched synchronously, doInBackground already runs off the UI thread
			result = fetchAccountInfo();
			return null;
		}

		public String getResult() {
			return result;
		}

		@Override
		protected void onPostExecute(Void value) {
			super.onPostExecute(value);

			// handleQuotaResult runs on the UI thread once the fetch completes.
			if (activity != null) {
				activity.handleQuotaResult();
			}
		}

	}
	
	public class OtherFilesScanTask extends AsyncTask<Uri, Void, String> {

		private String result = "";
        private String category;
		private BackupallActivtiy activity;

        /**
         * The constructor is private, so only code inside this activity can create the task.
         */
        private OtherFilesScanTask(BackupallActivtiy activity, String category) {
			this.activity = activity;
			this.category = category;
		}

		@Override
		protected void onPreExecute() {
			// Select-all is unchecked, disabled and hidden while the scan runs, so the selection
			// cannot change mid-scan; onPostExecute restores all three.
			selectAllCheckBox.setChecked(false);
			checkBoxImage.setEnabled(false);
			selectAllCheckBox.setEnabled(false);
			selectAllCheckBox.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);

		}

		@Override
		protected String doInBackground(Uri... uris) {
			// The passed URIs are ignored, and null is always returned, so resultString in
			// onPostExecute is always null.
			scanStorage(backupDir);
	      	return null;
	    }
	    
	    private void updateUi() {
			if (activity != null) {
				// For Other Files Backup
				progressBar.setVisibility(View.INVISIBLE);

				// pendingCount and the scan total are both set to 3 and should be changed
				// together.
				pendingCount = 3;

				BackupManager.setScanTotal(3);
				adapter.selection.updateCategory(
						Utility.getBackupTypeIndex(category), category);
			}
		}
	
	    @Override
		protected void onPostExecute(String resultString) {
			// filePaths must be non-null by the time the scan finishes; 5 entries would be
			// dispatched as "5File(s)".
			BackupManager.dispatchUploadType("OtherFiles", filePaths.size() + "File(s)");
        	BackupManager.setVideoList(filePaths);
    	    updateUi();
    	    selectAllCheckBox.setEnabled(true);
    	    checkBoxImage.setEnabled(true);
    	    selectAllCheckBox.setVisibility(View.VISIBLE);
			selectAllCheckBox.setChecked(true);

			updateSelectionButtons();


    	    fileCountText.setText(filePaths.size() + " File(s)");
			fileCountText.setVisibility(View.VISIBLE);
		}
		
	}
	
	public class TypeIdReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String typeId = intent.getStringExtra("type_id");
			// The adapter is only touched inside runOnUiThread.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if(typeId!=null)
						adapter.selection.updateTypeId(""+typeId);
					
					if(adapter!=null)
						adapter.notifyDataSetChanged();
				}
			});
			}
	    }

}
