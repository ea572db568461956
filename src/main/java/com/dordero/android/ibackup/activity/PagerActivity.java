/*
 * Hosts a FileDetailFragment in the list container and, on a view type change, shows thumbnails
 * either in a ThumbnailGridFragment beside it or in a separate ThumbnailActivity, chosen by
 * dualPane. onCreate reads the drive path and name from the "pagerdata" bundle, builds a
 * DiskBitmapLoader sized to half the longer screen side that fragments reach through
 * getImageLoader, and adds the list fragment once. Permission and activity results are forwarded
 * to the fragments. Several fragment callbacks are empty handlers here. With dualPane false, as
 * initialized, the single-pane branches run.
 */
package com.dordero.android.ibackup.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.backup.DiskBitmapLoader;
import app.backup.ImageCache;

import java.util.List;

public class PagerActivity extends BaseActivity implements FileDetailFragment.ItemSelectionListener, FileDetailFragment.PanelStateProvider, FileDetailFragment.ViewTypeListener, ThumbnailGridFragment.ThumbnailListener, FileDetailFragment.StatusListener, FileDetailFragment.EmptyListListener, FileDetailFragment.RefreshListener
{
	/**
	 * Picks between a side-by-side fragment and a new activity in onViewTypeChanged, and gates
	 * download cancellation on back.
	 */
	private Boolean  dualPane = false;
	/**
	 * Passed unchanged to the first list fragment.
	 */
	private Bundle pagerData = null;
	private  String drivePath = "";
	private  String driveName = "";
	
	public  DiskBitmapLoader imageLoader = null;
	
	public boolean flag = false;
	/**
	 * Kept so later view type changes in dual pane reuse this instance instead of creating
	 * another.
	 */
	Fragment detailFragment = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState, getClass().getName());
		setContentView(R.layout.layout_pager);
	
		// When the extra is missing, drivePath and driveName stay empty strings.
		pagerData = getIntent().getBundleExtra("pagerdata");
		if(pagerData != null) {
			drivePath = pagerData.getString("drivepath");
			driveName = pagerData.getString("drivename");
		}
		
		ImageCache.CacheListener cache = new ImageCache.CacheListener(this, "pager");
		DisplayMetrics  metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		// For a 1080 by 1920 screen, px is 1920 and the loader size is 960.
		int px =  width > height ? width : height;
		int size = px/2;
		
		cache.setMemCacheSizePercent(this, 0.1F);
		imageLoader = new DiskBitmapLoader(this, size);
		
		try {
        	// The loading placeholder is set on every version except FROYO; a failure is only
        	// logged so startup continues.
        	if (Build.VERSION.SDK_INT != Build.VERSION_CODES.FROYO) {
        		imageLoader.setLoadingImageResource(R.drawable.image_icon);
        	}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The cache settings above are made before the cache is handed to the loader.
		imageLoader.initCache(getSupportFragmentManager(), cache);
		imageLoader.setFadeIn(false);
		
		addListFragment(dualPane);	
	}
	
	private void addListFragment(boolean dualPane) {
		
		// After recreation the fragment manager restores the fragment, so this check avoids adding
		// a second copy.
		if(getSupportFragmentManager().findFragmentById(R.id.id_listfragment) != null) {
			return;
		}
		
		FileDetailFragment listFragment	= FileDetailFragment.newInstance(pagerData);
		FragmentTransaction tansaction	= getSupportFragmentManager().beginTransaction();
		tansaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		tansaction.add(R.id.id_listfragment, listFragment);
		tansaction.commit();
	}
	
	public DiskBitmapLoader getImageLoader() {
		return imageLoader;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Every non-null fragment receives the result, whichever one made the request.
		List<Fragment> fragments	= getSupportFragmentManager().getFragments();
		if(fragments == null) {
			return;
		}
		for (Fragment fragment : fragments) {
			if(fragment != null) {
				fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		
		// The list fragment sees the result before the default handling runs.
		FileDetailFragment listfragment  = (FileDetailFragment) getSupportFragmentManager().findFragmentById(R.id.id_listfragment);
		if(listfragment != null) {
			listfragment.onActivityResult(requestCode, resultCode, data);
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onEmptyList() {
		// nothing to do when emptylist is received here		
	}

	@Override
	public void onOpenFolder(String folderPath) {
	}
	
	@Override
	public void onClearSelection() {
	}

	@Override
	public void onItemSelected(Integer position, String category, String drivePath, String driveName, String path) {
	}

	@Override
	public boolean isPanelOpen() {
		return  false;
	}

	/**
	 * Opens a new list fragment with only position and category; it is added when the container is
	 * empty and replaces the current one otherwise, without a back stack entry.
	 */
	@Override
    public void onOpenItem(Integer position, String category) 
	{	
		Bundle data = new Bundle();
		data.putInt("position", position);
		data.putString("category", category);
		
		FileDetailFragment fragment	 = FileDetailFragment.newInstance(data);
		FragmentTransaction tansaction	= getSupportFragmentManager().beginTransaction();
		tansaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		if(getSupportFragmentManager().findFragmentById(R.id.id_listfragment) == null) {
			tansaction.add(R.id.id_listfragment, fragment);
		}else{
			tansaction.replace(R.id.id_listfragment, fragment);
		}
		tansaction.commit();
	}

	

	@SuppressWarnings("resource")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		// Default handling runs first and its result is returned for keys other than back. Back
		// always returns true; in single pane it cancels and clears the list fragment's download
		// task, and the cast expects that container to hold a FileDetailFragment.
		boolean handled = super.onKeyDown(keyCode, msg);
	    switch (keyCode) {
	    case KeyEvent.KEYCODE_BACK:
	    	if (!dualPane) {
				Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.id_listfragment);
				if(fragment != null) {
					FileDetailFragment detailfragment = ((FileDetailFragment)fragment);
					if(detailfragment.downloadTask != null) {
						detailfragment.downloadTask.cancel(true);
						detailfragment.downloadTask = null;
					}
				}
			}
			return true;
	    }
	    
	    return handled;    
	}

	

	/**
	 * Both branches pass the same drive path, name, view type and pane flag; "gallery" is compared
	 * ignoring case. In dual pane the first call adds the grid with back stack entry
	 * "thumbnailfragment" and later calls replace with the same instance, while single pane starts
	 * ThumbnailActivity and finishes this one.
	 */
	@Override
	public void onViewTypeChanged(String viewType) {
		FileDetailFragment listFragment  = (FileDetailFragment) getSupportFragmentManager().findFragmentById(R.id.id_listfragment);
		if ("gallery".equalsIgnoreCase(viewType)) {
			if(dualPane) {
				Bundle data = new Bundle();
				data.putString("drivepath", drivePath);
				data.putString("drivename", driveName);
				data.putString("category", viewType);
				data.putBoolean("isDualPane", dualPane);
				if(detailFragment == null) {
					detailFragment = ThumbnailGridFragment.getInstance(data);
					getSupportFragmentManager().beginTransaction().add(R.id.id_detailfragment, detailFragment).addToBackStack("thumbnailfragment").commit();;
				} else {
					getSupportFragmentManager().beginTransaction().replace(R.id.id_detailfragment, detailFragment, "thumbnailfragment").commit();
				}
				
			} else {
				Intent intent = new Intent(this, ThumbnailActivity.class);
				intent.putExtra("drivepath", drivePath);
				intent.putExtra("drivename", driveName);
				intent.putExtra("category", viewType);
				intent.putExtra("isDualPane", dualPane);
				startActivity(intent);
				finish();
			}	
		} else {
			if(dualPane) {
				Bundle data = new Bundle();
				data.putString("drivepath", drivePath);
				data.putString("drivename", driveName);
				data.putString("category", viewType);
				data.putBoolean("isDualPane", dualPane);
				if(detailFragment == null) {
					detailFragment	 = ThumbnailGridFragment.getInstance(data);
					getSupportFragmentManager().beginTransaction().add(R.id.id_detailfragment, detailFragment).addToBackStack("thumbnailfragment").commit();;
				} else {
					getSupportFragmentManager().beginTransaction().replace(R.id.id_detailfragment, detailFragment, "thumbnailfragment").commit();
				}
			} else {
				Intent intent = new Intent(this, ThumbnailActivity.class);
				intent.putExtra("drivepath", drivePath);
				intent.putExtra("drivename", driveName);
				intent.putExtra("category", viewType);
				intent.putExtra("isDualPane", dualPane);
				startActivity(intent);
				finish();
			}
		}
	}

}
