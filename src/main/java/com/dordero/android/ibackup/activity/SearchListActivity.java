/*
 * Hosts the search results list and, when a result is picked, opens PagerActivity on that result's
 * index. A deletion reloads the list by rebuilding its fragment; download progress, status and
 * cancel are passed to FilesDownloadWorkManager and Utility by path.
 */
package com.dordero.android.ibackup.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.dordero.android.ibackup.activity.workmanager.FilesDownloadWorkManager;

import app.backup.Utility;

/**
 * The searchable activity (the file list's search, Intent.ACTION_SEARCH): hosts
 * SearchListFragment, which runs the query. Opening a file shows it in PagerActivity.
 */
public class SearchListActivity extends BaseActivity implements SearchListFragment.SearchItemListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, getClass().getName());
		setContentView(R.layout.main);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.search_title);
		setSupportActionBar(toolbar);
		// After a configuration change the fragment manager restores the list fragment itself, so
		// adding another here would stack two lists.
		if (getSupportFragmentManager().findFragmentById(R.id.id_listfragment) == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.id_listfragment, new SearchListFragment()).commit();
		}
	}

	@Override
	public void onSearchItemSelected(int selectedIndex, String fileName, String filePath, String lastModifiedDate,
			String owner) {
		Bundle data = new Bundle();
		// With category "search", FileDetailFragment pages through the cached search listing, so
		// this index must point into that list's order.
		data.putInt("position", selectedIndex);
		data.putString("category", "search");
		// The result's owner is passed as drivepath, the folder value FileDetailFragment uses to
		// look up the file's record.
		data.putString("drivepath", owner);
		data.putString("filename", fileName);
		data.putString("filepath", filePath);
		data.putString("filelmd", lastModifiedDate);
		Intent intent = new Intent(this, PagerActivity.class);
		intent.putExtra("pagerdata", data);
		startActivity(intent);
	}

	/** The results are searched for again. */
	public void refresh() {
		SearchListFragment list = (SearchListFragment) getSupportFragmentManager().findFragmentById(R.id.id_listfragment);
		if (list != null) {
			// Detaching and reattaching in one transaction tears down and recreates the fragment's
			// view while keeping the same fragment instance.
			getSupportFragmentManager().beginTransaction().detach(list).attach(list).commit();
		}
	}

	public void onItemDeleted(String path) {
		refresh();
	}

	public String getDownloadProgress(String path) {
		return FilesDownloadWorkManager.getTaskProgress(path);
	}

	public String getDownloadStatus(String path) {
		return FilesDownloadWorkManager.getTaskStatus(path);
	}

	/** Takes a file out of the restore queue. */
	public void cancelDownload(String path) {
		Utility.deleteFileByPath(getApplicationContext(), path);
		FilesDownloadWorkManager.clearCurrentPath(getApplicationContext(), path);
	}
}
