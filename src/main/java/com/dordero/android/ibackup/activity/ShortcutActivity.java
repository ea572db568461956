/*
 * Hosts the shortcut list fragment and answers its callbacks. Opening an item packs its position,
 * names, paths and modified time into a "pagerdata" bundle for PagerActivity. Deletions and
 * category callbacks reload the list in place. Restore progress, state and cancellation are looked
 * up by file path through static methods of FilesDownloadWorkManager.
 */
package com.dordero.android.ibackup.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import com.dordero.android.ibackup.activity.workmanager.FilesDownloadWorkManager;

import app.backup.Utility;

/**
 * Host of ShortcutListFragment: the account's shortcuts (starred files and folders). Opening a
 * file shows it in PagerActivity; the rows' restore state comes from the download worker.
 */
public class ShortcutActivity extends BaseActivity implements ShortcutListFragment.ShortcutCallbacks {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, getClass().getName());
		setContentView(R.layout.main);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.shortcuts_title);
		setSupportActionBar(toolbar);
		// A recreated activity already has the restored fragment in this container, so this check
		// keeps a second list from being added on top of it.
		if (getSupportFragmentManager().findFragmentById(R.id.id_listfragment) == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.id_listfragment, ShortcutListFragment.newInstance(new Bundle())).commit();
		}
	}

	@Override
	public void openItem(int position, String selectedText, String fileDirPath, String lastModified, String folder,
			String isSyncThumb) {
		Bundle data = new Bundle();
		data.putInt("position", position);
		// The category is fixed to "shortcut", and the folder is stored under "drivepath".
		data.putString("category", "shortcut");
		data.putString("drivepath", folder);
		data.putString("filename", selectedText);
		data.putString("filepath", fileDirPath);
		data.putString("filelmd", lastModified);
		Intent intent = new Intent(this, PagerActivity.class);
		intent.putExtra("pagerdata", data);
		startActivity(intent);
	}

	@Override
	public void onAllSelected() {
	}

	/** After shortcuts are removed: the list is loaded again. */
	@Override
	public void openCategory(int id, String category) {
		refreshShortcuts();
	}

	public void refreshShortcuts() {
		ShortcutListFragment list = (ShortcutListFragment) getSupportFragmentManager().findFragmentById(R.id.id_listfragment);
		// With no fragment in the container, the reload is skipped.
		if (list != null) {
			list.reloadList(false);
		}
	}

	public void onItemDeleted(String path) {
		refreshShortcuts();
	}

	public String getDownloadPercentage(String path) {
		return FilesDownloadWorkManager.getTaskProgress(path);
	}

	public String getDownloadState(String path) {
		return FilesDownloadWorkManager.getTaskStatus(path);
	}

	/** Takes a file out of the restore queue. */
	public void cancelDownload(String path) {
		// The local copy at the path is deleted first, and then the worker's record for that path
		// is cleared.
		Utility.deleteFileByPath(getApplicationContext(), path);
		FilesDownloadWorkManager.clearCurrentPath(getApplicationContext(), path);
	}
}
