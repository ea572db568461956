/*
 * Lists audio albums or photo folders by name, each with an item count, and opens a chosen one in
 * LoadImagesFromSDCardActivity, then closes itself. onCreate reads the four extras, binds the
 * adapter and starts AlbumLoadTask. The task's background step picks a loader by display type, and
 * its post step hides the progress bar and copies albums into the adapter. Both loaders count rows
 * per name in a Hashtable, so the list follows the Hashtable's key order with no sort. Both store
 * their result in the shared ArrayListContainer.
 */
package com.dordero.android.ibackup.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.backup.AlbumListAdapter;

import com.dordero.android.ibackup.activity.util.ArrayListContainer;
import com.dordero.android.ibackup.activity.util.BucketItem;
import com.dordero.android.ibackup.activity.upload.LoadImagesFromSDCardActivity;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class AlbumMusicListActivity extends BaseActivity {
	private String drivePath = "";
	private String driveName = "";
	private String displayType = "";
	private String launchedFrom = "";

	public ListView albumList = null;
	private TextView emptyView = null;
	private TextView headerText = null;
	private AlbumListAdapter adapter = null;
	private ProgressBar progressBar = null;
	private ArrayList<BucketItem> albums = null;
	private AlbumLoadTask loadTask = null;

	final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			BucketItem itm = (BucketItem) albumList.getItemAtPosition(position);
			onAlbumSelected(itm.getBucketName());
		}
	};

	/**
	 * Copies each loaded item into the adapter, which was built around the list made in onCreate,
	 * since the loaders point albums at a new list.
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

	public AlbumMusicListActivity() {
	}

	/**
	 * Background loading with a UI-thread finish. It reads displayType and writes albums through
	 * the outer activity.
	 */
	private class AlbumLoadTask extends AsyncTask<Uri, Void, String> {
		private String result = "";
		private AlbumMusicListActivity activity;

		private AlbumLoadTask(AlbumMusicListActivity activity) {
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
			// Matching ignores case. Any other type loads nothing and leaves albums empty.
			if (displayType.equalsIgnoreCase("audio")) {
				result = loadAudioAlbums();
			}
			else if (displayType.equalsIgnoreCase("photo")){
				result = loadImageAlbums();
			}
			return null;
		}
	}

	private String loadImageAlbums() {
		Cursor cursor = null;
		ArrayListContainer.setBucketNames(null);

		try {
			String[] proj = { MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_ID,
					MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media.DATA };
			// No sort order is requested, since the Hashtable below sets the order anyway.
			cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, "", null, "");
			// Maps a folder display name to the number of image rows carrying that name.
			Hashtable<String, Integer> buckets = new Hashtable<String, Integer>();
			albums = new ArrayList<BucketItem>();

			if (cursor != null && cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					int bucketNameCol = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
					int dateTakenCol = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
					int bucketIdCol = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
					int dataCol = cursor.getColumnIndex(MediaStore.Images.Media.DATA);

					do {
						String bucketName = cursor.getString(bucketNameCol);
						String dateTaken = cursor.getString(dateTakenCol);
						String bucketId = cursor.getString(bucketIdCol);
						String data = cursor.getString(dataCol);

						// Grouping is by display name only, so folders with the same name merge
						// into one item with a summed count. Rows with a null name are skipped,
						// since Hashtable.put does not accept a null key.
						if (bucketName != null)
							buckets.put(bucketName, (buckets.containsKey(bucketName) ? Integer.valueOf((int) buckets.get(bucketName) + 1) : Integer.valueOf(1)));
					} while (cursor.moveToNext());
				}

				// Key enumeration order is not alphabetical, so items may appear in any order.
				Enumeration<String> albumKeys = buckets.keys();
				while (albumKeys.hasMoreElements()) {
					String itm = albumKeys.nextElement();
					albums.add(new BucketItem(itm, "" + buckets.get(itm)));
				}
			}
			
			cursor.close();

		}
		catch (Exception ex) {
		}
		finally {
			if (cursor != null)
				cursor.close();
		}

		// Runs after the try block, so the holder gets the list even if the query threw; an
		// exception is not logged.
		ArrayListContainer.setBucketNames(albums);

		return "SUCCESS";
	}

	/**
	 * Same pattern as loadImageAlbums, but counts audio rows per album name.
	 */
	private String loadAudioAlbums() {
		Cursor cursor = null;
		ArrayListContainer.setBucketNames(null);

		try {
			String[] proj = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ALBUM };
			cursor = getContentResolver().query(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, "", null, "");
			Hashtable<String, Integer> buckets = new Hashtable<String, Integer>();
			albums = new ArrayList<BucketItem>();

			if (cursor != null && cursor.getCount() > 0) {
				if (cursor.moveToFirst()) {
					int bucketNameCol = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
					int bucketIdCol = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);

					do {
						String bucketName = cursor.getString(bucketNameCol);
						String bucketId = cursor.getString(bucketIdCol);
						// Albums that share a title merge: 3 tracks in one and 5 in another give
						// one item with the count "8". A null album name is skipped.
						if (bucketName != null)
							buckets.put(bucketName, (buckets.containsKey(bucketName) ? Integer.valueOf((int) buckets.get(bucketName) + 1) : Integer.valueOf(1)));
					} while (cursor.moveToNext());
				}

				Enumeration<String> albumKeys = buckets.keys();
				while (albumKeys.hasMoreElements()) {
					String itm = albumKeys.nextElement();
					albums.add(new BucketItem(itm, "" + buckets.get(itm)));
				}
			}

			cursor.close();

		}
		catch (Exception ex) {
		}
		finally {
			if (cursor != null)
				cursor.close();
		}

		ArrayListContainer.setBucketNames(albums);

		return "SUCCESS";
	}

	/**
	 * Passes the album or folder name as "bucketname", then finishes this screen, so Back from the
	 * child does not return here.
	 */
	private void openAlbum(String bucketName) {
		Intent intent = new Intent(this, LoadImagesFromSDCardActivity.class);
		intent.putExtra("bucketname", bucketName);
		intent.putExtra("drivepath", drivePath);
		intent.putExtra("drivename", driveName);
		intent.putExtra("displaytype", displayType);
		intent.putExtra("launchedFrom", launchedFrom);

		startActivity(intent);
		finish();
	}

	/**
	 * Runs on the UI thread from onPostExecute, so the runnable runs at once and the adapter is
	 * filled before the empty check.
	 */
	private void updateView() {
		progressBar.setVisibility(View.GONE);
		emptyView.setText("");

		runOnUiThread(updateRunnable);

		// Only "photo" gets its own text, so an empty audio list shows "No videos".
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
		this.headerText = (TextView) findViewById(R.id.id_header_text);
		// The extras must be read before this line. A type without "photo", including "audio",
		// gets the video title.
		headerText.setText(displayType.contains("photo")? R.string.photogallerytitle: R.string.videogallerytitle);

		albumList.setOnItemClickListener(itemClickListener);
		adapter = new AlbumListAdapter(this, 0, albums);
		albumList.setAdapter(adapter);

		loadTask = new AlbumLoadTask(this);
		// executeOnExecutor exists only from API 14; older versions fall back to execute.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			loadTask.execute();
	}

	/**
	 * Back always finishes the screen and returns true, after the superclass has seen the key.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = super.onKeyDown(keyCode, event);
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				finish();
				return true;
		}

		return handled;
	}
}
