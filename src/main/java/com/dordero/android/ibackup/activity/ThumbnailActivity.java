/*
 * Hosts a thumbnail grid fragment and shows a chosen item either in a detail pane beside it or in
 * PagerActivity. onCreate reads drivepath, drivename and category from the intent extras. It
 * treats the screen as dual-pane when the layout holds a detail container, then adds the grid
 * fragment once. The grid reports taps through onOpenItem. The activity passes activity results
 * with code 4578 on to the grid and permission results to every attached fragment.
 * scheduleDownloads clears paths from new records, then shows either a progress or a finished
 * restore notification.
 */
package com.dordero.android.ibackup.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.backup.Utility;
import app.calllog.RestoreNotification;

import com.dordero.android.ibackup.activity.workmanager.FilesDownloadWorkManager;

import java.util.ArrayList;
import java.util.List;

public class ThumbnailActivity extends BaseActivity implements
        ThumbnailGridFragment.ThumbnailListener,
        ThumbnailGridFragment.PaneController {
	/**
	 * Set in onCreate from the layout and read by onOpenItem to pick the detail pane or a new
	 * activity.
	 */
	private Boolean dualPane = false;
	private Bundle intentExtras = null;
	/**
	 * Defaults to empty, but onCreate overwrites it with the extra, which is null if that key is
	 * absent.
	 */
	private String drivePath = "";
	private String driveName = "";
	String category = "";
	public boolean isSelected = false;
	@Override
	public boolean isSelectionEnabled() {
		return false;
	}

	@Override
	public void onClearSelection() {

	}

	@Override
	public void onOpenFolder(String path) {

	}

	@Override
	public void onOpenItem(Integer position, String category) {
		// Dual pane: the detail is shown as a fragment in the side container instead of a new
		// activity.
		if (dualPane) {
			Bundle data = new Bundle();
			data.putInt("position", position);
			data.putString("category", category);
			data.putString("drivepath", drivePath);
			data.putString("drivename", driveName);
			data.putString("hasThumbnails", "Y");
			FileDetailFragment detailFragment = FileDetailFragment
					.newInstance(data);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.setCustomAnimations(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
			// The first item adds the fragment, and later items replace it, so the container holds
			// one detail fragment at a time.
			if (getSupportFragmentManager().findFragmentById(R.id.id_detailfragment) == null) {
				// The detail fragment goes into the detail container beside the grid.
				ft.add(R.id.id_detailfragment, detailFragment);
			} else {
				ft.replace(R.id.id_detailfragment, detailFragment);
			}
			ft.commit();

		} else {
			// Single pane: the same values are nested under the "pagerdata" extra, and isDualPane
			// is always false in this branch.
			Bundle pagerData = new Bundle();
			pagerData.putInt("position", position);
			pagerData.putString("category", category);
			pagerData.putBoolean("isDualPane", dualPane);
			pagerData.putString("drivepath", drivePath);
			pagerData.putString("drivename", driveName);
			pagerData.putString("hasThumbnails", "Y");
			Intent showDetail = new Intent(this, PagerActivity.class);
			showDetail.putExtra("pagerdata", pagerData);
			startActivity(showDetail);
		}
	}

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	super.onActivityResult(requestCode, resultCode, data);
	ThumbnailGridFragment listFragment = (ThumbnailGridFragment) getSupportFragmentManager()
			.findFragmentById(
					R.id.id_listfragment);
	// Only results with request code 4578 reach the grid fragment; any other result stops here.
	if(null != listFragment && requestCode == 4578)
			listFragment.onActivityResult(requestCode,resultCode,data);
}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, this.getClass().getName());
		setContentView(R.layout.main);
		androidx.appcompat.widget.Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.thumbnail);
		toolbar.setPadding(0, 0, 0, 0);
		toolbar.setContentInsetsAbsolute(0, 0);
		setSupportActionBar(toolbar);
		androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
		}
		Utility.setStatusBarColor(getWindow(), androidx.core.content.ContextCompat.getColor(this, R.color.statusbar_color));
		// Extras can be null, in which case the three fields keep their defaults.
		intentExtras = getIntent().getExtras();
		if(null != intentExtras) {
			drivePath = intentExtras.getString("drivepath");
			driveName = intentExtras.getString("drivename");
			category = intentExtras.getString("category");
		}
		// A detail container in the layout means both panes are shown.
		dualPane = findViewById(R.id.id_detailfragment) != null;
		showListFragment(dualPane);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			// Finishes on up, then still lets the superclass handle the item and uses its return
			// value.
			finish();
		}
		return super.onOptionsItemSelected(item);
	}


	private void showListFragment(boolean dualPane) {
		// After recreation the fragment manager restores the existing grid, so this check keeps a
		// second one from being added.
		if (getSupportFragmentManager().findFragmentById(
				R.id.id_listfragment) == null) {
			Fragment listFragment = null;
			// Gallery and every other category get the same grid fragment, built the same way.
			if("gallery".equalsIgnoreCase(category)) {
				listFragment = ThumbnailGridFragment.getInstance(new Bundle());
				// The fragment's arguments are cleared and then replaced by the full intent
				// extras, so it sees drivepath, drivename and category too.
				listFragment.getArguments().clear();
				listFragment.getArguments().putAll(intentExtras);
			} else {
				listFragment = ThumbnailGridFragment.getInstance(new Bundle());
				listFragment.getArguments().clear();
				listFragment.getArguments().putAll(intentExtras);
			}
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.setCustomAnimations(android.R.anim.slide_in_left,
					android.R.anim.slide_out_right);
			ft.add(
					R.id.id_listfragment, listFragment, "thumbnailfragment");
			ft.commit();
		}
	}


	@Override
	protected void onPause() {
		super.onPause();
	}


	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every attached fragment receives the result, whether or not it made the request; null
        // entries are skipped.
        List<Fragment> fraglist = getSupportFragmentManager().getFragments();
        if(null != fraglist) {
            for(Fragment fragment: fraglist) {
                if(null != fragment) {
                    fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            }
        }
    }

	public void scheduleDownloads() {
		ArrayList<String> cROnly = Utility.getNewRecords(getApplicationContext());
		if(null != cROnly && cROnly.size() > 0) {
			// Each path from the new records is cleared in the download work manager before the
			// records are deleted with the key "new".
			for(String _path : cROnly) {
				FilesDownloadWorkManager.clearCurrentPath(getApplicationContext(), _path);
			}
			Utility.deleteRecordByPath(getApplicationContext(), "new");
		}

		// Both counts come from the same call, and both must be positive to show progress: with 3
		// pending the progress notification appears, and with 0 the finished one does.
		int currentCount = Utility.countPendingDownloads(getApplicationContext());
		int countRecords = Utility.countPendingDownloads(getApplicationContext());
		RestoreNotification notification = RestoreNotification.getInstance();

		if(countRecords > 0 && currentCount > 0){
			notification.showProgress(getApplicationContext());
		} else {
			notification.showFinished(getApplicationContext());
		}
	}
}
