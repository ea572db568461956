/*
 * Lists the device's photo or video folders, each with an item count, and opens a chosen folder in
 * LoadImagesFromSDCardActivity. onCreate reads drive path, drive name, display type and launch
 * source from the intent extras, binds the list adapter and starts AlbumLoadTask. The task's
 * background step queries MediaStore for the chosen type, groups rows by parent directory, sorts
 * them by display name and stores them in albums and in the shared ArrayListContainer. Its post
 * step hides the progress bar and copies albums into the adapter. A click forwards the folder path
 * plus the four stored extras, and a 199 result from the opened screen is passed back to this
 * screen's caller.
 */
package com.dordero.android.ibackup.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.dordero.android.ibackup.activity.util.ArrayListContainer;
import com.dordero.android.ibackup.activity.util.BucketItem;
import app.backup.AlbumListAdapter;
import app.backup.Utility;

import com.dordero.android.ibackup.activity.upload.LoadImagesFromSDCardActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class AlbumListDailogActivity extends BaseActivity {
	private String drivePath = "";
	private String driveName = "";
	private String displayType = "";
	private String launchedFrom = "";

	public ListView albumList = null;
	private TextView emptyView = null;
	private AlbumListAdapter adapter = null;
	private ProgressBar progressBar = null;
	private ArrayList<BucketItem> albums = null;
	private AlbumLoadTask loadTask = null;

	final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The item's bucket name is the directory key built by the loaders, not the display
			// name shown for it.
			BucketItem itm = (BucketItem) albumList.getItemAtPosition(position);
			onAlbumSelected(itm.getBucketName());
		}
	};

	/**
	 * The adapter was built around the list made in onCreate, while the loaders point albums at a
	 * new list, so loaded items reach the adapter only through these add calls.
	 */
	private Runnable updateRunnable = new Runnable() {
		@Override
		public void run() {
			if (albums != null && albums.size() > 0) {
				adapter.notifyDataSetChanged();
				for (int i = 0; i < albums.size(); i++) {
					adapter.add(albums.get(i));
				}

				adapter.notifyDataSetChanged();
			}
		}
	};

	public AlbumListDailogActivity() {
	}

    // Returns a copy of the map ordered by value, ignoring case; null values keep their relative place.
    private static Map sortByValue(Map unsortedMap) {
        Map sortedMap = new LinkedHashMap();
        List<Map.Entry> linkedList = new LinkedList(unsortedMap.entrySet());
        // Compares the lowercased toString forms of the values, so "beta" and "Alpha" come out as
        // "Alpha", "beta". The LinkedHashMap filled below keeps that order when iterated.
        Collections.sort(linkedList, new Comparator(){
            public int compare(Object o1, Object o2) {
                Map.Entry entry1=(Map.Entry)o1;
                Map.Entry entry2=(Map.Entry)o2;
                if(entry1.getValue() != null && entry2.getValue() != null){
                    return (entry1.getValue().toString().toLowerCase()).compareTo(entry2.getValue().toString().toLowerCase());
                }else{
                    return 0;
                }

            }
        });

        for (Iterator<Map.Entry> iterator = linkedList.iterator(); iterator.hasNext();) {
            Map.Entry entry = iterator.next();
            sortedMap.put(entry.getKey(), entry.getValue());
        }
        return sortedMap;
    }

	/**
	 * Loads on a worker thread and updates views in onPostExecute, which runs on the UI thread.
	 * Shares the outer activity's fields; the loaders write albums and updateView reads it.
	 */
	private class AlbumLoadTask extends AsyncTask<Uri, Void, String> {
		private String result = "";
		private AlbumListDailogActivity activity;

		private AlbumLoadTask(AlbumListDailogActivity activity) {
			this.activity = activity;
		}

		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);
			emptyView.setText("Loading...");
		}

		@Override
		protected void onPostExecute(String result) {
			updateAlbumView();
		}

		private void updateAlbumView() {
			if (activity != null)
				updateView();
		}

		@Override
		protected String doInBackground(Uri... params) {
			// Matching ignores case. Any other type runs no loader, so albums stays the empty list
			// made in onCreate and updateView shows the empty text.
			if (displayType.equalsIgnoreCase("video")) {
				result = loadVideoAlbums();
			}
			else if (displayType.equalsIgnoreCase("photo")){
				result = loadPhotoAlbums();
			}
			// The loader's "SUCCESS" is kept in result; onPostExecute receives null here and does
			// not use it.
			return null;
		}
	}

	private String loadPhotoAlbums() {
		Cursor cursor = null;
		// The shared holder is given null before the query and the finished list after it. Until
		// this load ends, it holds no earlier result.
		ArrayListContainer.setBucketNames(null);

		try {
			String[] proj = { MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID,
					MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.DATA };
			// The SQL sort by display name is lost once rows go into the HashMaps below; order is
			// set later by sortByValue.
			cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, "", null,
					MediaStore.Images.Media.BUCKET_DISPLAY_NAME+" ASC");
			// buckets maps a directory to its file count; bucketNames maps the same directory to
			// the display name of the first row seen there.
			HashMap<String, Integer> buckets = new HashMap<String, Integer>();

			Map<String, String> bucketNames = new HashMap<String, String>();

			albums = new ArrayList<BucketItem>();

			if (cursor != null && cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					int bucketNameCol = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
					int dataCol = cursor.getColumnIndex(MediaStore.Images.Media.DATA);

					do {
						String bucketName = cursor.getString(bucketNameCol);
						String data = cursor.getString(dataCol);

						// The key is the file's parent directory: "/DCIM/Camera/a.jpg" gives
						// "/DCIM/Camera". A null path or one with no slash is skipped.
						int index = data == null ? -1 : data.lastIndexOf("/");
						if (index < 0)
							continue;

						String bucketId = data.substring(0, index);
						// A file directly under the root, such as "/a.jpg", has index 0 and an
						// empty prefix, so it is grouped under "/".
						if(bucketId.equals(""))
							bucketId = "/";

						// Three files in one directory leave a count of 3 there, and only the
						// first file's display name is kept for it.
						if (buckets.containsKey(bucketId)) {
							buckets.put(bucketId, (int) buckets.get(bucketId) + 1);
						}
						else {
							buckets.put(bucketId, 1);
							bucketNames.put(bucketId, bucketName);
						}

					} while (cursor.moveToNext());
				}

				// Items are ordered by display name, ignoring case. Each BucketItem carries the
				// directory path and its count as text, such as "12". That path is what a click
				// sends on as "bucketname".
				Map<String, String> sorted = sortByValue(bucketNames);
				Enumeration<String> albumKeys = Collections.enumeration(sorted.keySet());
				while (albumKeys.hasMoreElements()) {
					String itm = albumKeys.nextElement();
					albums.add(new BucketItem(itm, "" + buckets.get(itm)));
				}

			}

			if (cursor != null)
				cursor.close();
		}
		catch (Exception ex) {
			// An exception ends the scan early. Items added before it stay in albums and are still
			// published below.
			Log.d("Photos", "Exception is -> " + Utility.getStackTraceString(ex));
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		// This runs after the try block, so the holder gets the list even when the query threw.
		ArrayListContainer.setBucketNames(albums);

		return "SUCCESS";
	}


	/**
	 * Same steps as loadPhotoAlbums, except that a file at the root keeps the empty string as its
	 * key instead of "/".
	 */
	private String loadVideoAlbums() {
		Cursor cursor = null;
		ArrayListContainer.setBucketNames(null);

		try {

			String[] proj = { MediaStore.Video.Media._ID, MediaStore.Video.Media.BUCKET_ID,
					MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.DATE_TAKEN, MediaStore.Video.Media.DATA };

			String sortOrder = MediaStore.Video.Media.BUCKET_DISPLAY_NAME+" ASC";

		    cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj, "", null, sortOrder);


			HashMap<String, Integer> buckets = new HashMap<String, Integer>();

			Map<String, String> bucketNames = new HashMap<String, String>();

			albums = new ArrayList<BucketItem>();

			if (cursor != null && cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					int bucketNameCol = cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
					int dataCol = cursor.getColumnIndex(MediaStore.Video.Media.DATA);

					do {
						String bucketName = cursor.getString(bucketNameCol);
						String data = cursor.getString(dataCol);

						int index = data == null ? -1 : data.lastIndexOf("/");
						if (index < 0)
							continue;

						String bucketId = data.substring(0, index);


						if (buckets.containsKey(bucketId)) {
							buckets.put(bucketId, (int) buckets.get(bucketId) + 1);
						}
						else {
							buckets.put(bucketId, 1);
							// A directory whose display name is null is still counted but never
							// listed, because the list is built from bucketNames keys only.
							if (bucketName != null)
								bucketNames.put(bucketId, bucketName);
						}

					} while (cursor.moveToNext());
				}

				// Only directories with a non-null display name are keys here, so only they become
				// items.
				Map<String, String> sorted = sortByValue(bucketNames);
				Enumeration<String> albumKeys = Collections.enumeration(sorted.keySet());
				while (albumKeys.hasMoreElements()) {
					String itm = albumKeys.nextElement();
					albums.add(new BucketItem(itm, "" + buckets.get(itm)));
				}
			}

			cursor.close();
		}
		catch (Exception e) {
			Log.d("Exception", "Exception is -> " + Utility.getStackTraceString(e));
		}
		finally {

			if (cursor != null)
				cursor.close();
		}

		ArrayListContainer.setBucketNames(albums);

		return "SUCCESS";
	}

	/**
	 * Request code 199 starts the child screen; onActivityResult then acts on the result code the
	 * child returns.
	 */
	private void openAlbum(String bucketName) {
		Intent intent = new Intent(this, LoadImagesFromSDCardActivity.class);
		intent.putExtra("bucketname", bucketName);
		intent.putExtra("drivepath", drivePath);
		intent.putExtra("drivename", driveName);
		intent.putExtra("displaytype", displayType);
		intent.putExtra("launchedFrom", launchedFrom);

        startActivityForResult(intent, 199);
	}

	/**
	 * Runs from onPostExecute on the UI thread, so runOnUiThread runs the runnable at once and the
	 * adapter is filled before the empty check below.
	 */
	private void updateView() {
		progressBar.setVisibility(View.GONE);
		emptyView.setText("");

		runOnUiThread(updateRunnable);

		// The text depends only on whether displayType contains "photo", so any other type shows
		// "No videos".
		if (albums == null || albums.size() <= 0) {
			if (displayType.contains("photo"))
				emptyView.setText("No photos");
			else
				emptyView.setText("No videos");
		}
	}

	public void onAlbumSelected(String album){
		openAlbum(album);
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // When the child returns 199 with data, that data becomes this screen's result and the
        // screen closes, so the caller gets it directly.
        if (resultCode == 199){

            if(data != null){
                setResult(199, data);
                finish();
            }

        }else if (resultCode == 299){
            // With result 299, the four extras replace the stored fields, so later albums open
            // with the new drive and type. The list itself is not reloaded.
            if(data != null){
                // Get the path
                drivePath = data.getStringExtra("drivepath");
                driveName = data.getStringExtra("drivename");
                displayType = data.getStringExtra("displaytype");
                launchedFrom = data.getStringExtra("launchedFrom");
            }
        }
    }

	@Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle, this.getClass().getName());
        setContentView(R.layout.galleryalbumlist);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.drivePath = extras.getString("drivepath");
            this.driveName = extras.getString("drivename");
            this.displayType = extras.getString("displaytype");
            this.launchedFrom = extras.getString("launchedFrom");
        }

        albums = new ArrayList<BucketItem>();
        emptyView = (TextView) findViewById(R.id.empty);
		this.progressBar = (ProgressBar) findViewById(R.id.progressBar);

		this.albumList = (ListView) findViewById(R.id.id_gallery_album_list);

		Toolbar myToolbar = (Toolbar)findViewById(R.id.toolbar);
		// The title needs displayType, so the extras must be read first. A type without "photo"
		// gets the video title.
		myToolbar.setTitle(displayType.contains("photo")? R.string.photogallerytitle: R.string.videogallerytitle);
		myToolbar.setPadding(0,0,0,0);
		myToolbar.setContentInsetsAbsolute(0, 0);
		setSupportActionBar(myToolbar);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
		}

		Utility.setStatusBarColor(this.getWindow(), ContextCompat.getColor(this, R.color.statusbar_color));

		albumList.setOnItemClickListener(itemClickListener);
		// The adapter is set before the task starts, since updateView and the runnable use it when
		// loading ends.
		adapter = new AlbumListAdapter(this, 0, albums);
		albumList.setAdapter(adapter);

		loadTask = new AlbumLoadTask(this);
		// The thread pool runs this task in parallel with other AsyncTasks instead of queuing it
		// behind them on the default serial executor.
		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The superclass handles the key first, but Back always closes the screen and returns
		// true, whatever the superclass returned.
		boolean handled = super.onKeyDown(keyCode, event);
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				finish();
				return true;
		}

		return handled;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's up arrow closes the screen the same way Back does.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
