/*
 * Lists the device's photo or video albums with how many items each holds, and passes the tapped
 * album's name to the host activity. onCreateView reads the "displaytype" argument, wires the list
 * and adapter, and starts a background task that queries MediaStore. The task counts rows per
 * album name and stores the result both in the albums field and in AlbumCache. Back on the main
 * thread it hides the progress bar and copies the albums into the adapter. The host activity must
 * implement AlbumSelectedListener, which onAttach enforces.
 */
package com.dordero.android.ibackup.activity;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.backup.AlbumCache;
import app.backup.AlbumItem;
import app.backup.AlbumListAdapter;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Fragment that lists the photo or video albums together with their item counts.
 */
public class AlbumListFragment extends Fragment {

    private View rootView = null;

    /**
     * The item click listener reads tapped items back from this list by position.
     */
    public ListView albumList = null;

    private TextView emptyView = null;

    private AlbumListAdapter adapter = null;

    private ProgressBar progressBar = null;

    private ArrayList<AlbumItem> albums = null;

    private LoadAlbumsTask loadTask = null;

    /**
     * "photo" or "video", compared ignoring case; any other value makes the task load nothing.
     */
    private String displayType = "";

    public boolean isLoaded = false;

    AlbumSelectedListener listener = null;

    /**
     * Implemented by the host activity to receive the name of the tapped album.
     */
    public interface AlbumSelectedListener {
        public void onAlbumSelected(String albumName);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails at attach time with a
            // ClassCastException, not later at the first tap.
            listener = (AlbumSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnItemSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Bundle bundle = getArguments();

        // The fragment must be created with arguments; a null bundle makes this line throw
        // NullPointerException.
        displayType = bundle.getString("displaytype");

        albums = new ArrayList<AlbumItem>();

        rootView = inflater.inflate(R.layout.galleryalbumlist, container, false);

        emptyView = (TextView) rootView.findViewById(R.id.empty);

        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

        getActivity().getActionBar().setTitle(R.string.photo_video_upload_header);

        Bundle extras = getActivity().getIntent().getExtras();

        albumList = (ListView) rootView.findViewById(R.id.id_gallery_album_list);
        albumList.setOnItemClickListener(itemClickListener);

        // The loaders replace the albums field with a new list, so loaded albums reach the adapter
        // only through the add calls in updateAlbumsRunnable.
        adapter = new AlbumListAdapter(getActivity(), 0, albums);
        albumList.setAdapter(adapter);

        loadTask = new LoadAlbumsTask(AlbumListFragment.this);
        // On API 14 and up the task runs on the shared thread pool and does not queue behind other
        // AsyncTasks on the default serial executor.
        if (Build.VERSION.SDK_INT >= 14) {
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            loadTask.execute();
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Runs the MediaStore query off the main thread, then updates the views through the fragment
     * on the main thread in onPostExecute.
     */
    private class LoadAlbumsTask extends AsyncTask<Uri, Void, String> {

        private AlbumListFragment fragment;

        private String result = "";

        private LoadAlbumsTask(AlbumListFragment fragment) {
            this.fragment = fragment;

        }

        private void finishLoading() {
            // The fragment may be detached before the query finishes; skipping the update then
            // avoids calling getActivity when it returns null.
            if (fragment != null && fragment.isAdded()) {
                fragment.showAlbums();
            }
        }

        @Override
        protected String doInBackground(Uri... urls) {
            if (displayType.equalsIgnoreCase("video")) {
                result = loadVideoAlbums();
            } else if (displayType.equalsIgnoreCase("photo")) {
                result = loadPhotoAlbums();
            }
            // The albums themselves travel through the albums field and AlbumCache, so
            // onPostExecute ignores the returned value.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            finishLoading();
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            emptyView.setText("Loading...");
        }

    }

    /**
     * Shows All the albums with photos/videos
     */
    private void showAlbums() {

        progressBar.setVisibility(View.GONE);

        emptyView.setText("");

        // This already runs on the main thread from onPostExecute, so runOnUiThread executes the
        // runnable at once.
        getActivity().runOnUiThread(updateAlbumsRunnable);

    }

    final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            AlbumItem item = (AlbumItem) albumList.getItemAtPosition(position);
            listener.onAlbumSelected(item.getAlbumName());

        }
    };

    private Runnable updateAlbumsRunnable = new Runnable() {
        @Override
        public void run() {
            // With no albums the adapter stays empty and the empty view shows blank text.
            if (albums != null && albums.size() > 0) {
                adapter.notifyDataSetChanged();
                for (int i = 0; i < albums.size(); i++) {
                    adapter.add(albums.get(i));
                }
                adapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Loads the Photo Albums; images under a DCIM folder are grouped as "Camera".
     *
     * @return always "SUCCESS"
     */
    private String loadPhotoAlbums() {
        Cursor cursor = null;
        // The cache is cleared first so it holds null, not stale albums, until this load finishes.
        AlbumCache.setAlbums(null);
        try {
            String[] projection = {
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.ImageColumns.BUCKET_ID,
                    MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                    MediaStore.Images.ImageColumns.DATE_TAKEN,
                    MediaStore.Images.Media.DATA,
                    };
            // Empty selection and sort order return every image row in the provider's default
            // order.
            cursor = getActivity().getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, "", null, "");

            Hashtable<String, Integer> albumTable = new Hashtable<String, Integer>();
            int count = 0;
            albums = new ArrayList<AlbumItem>();
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    int bucketColumn = cursor
                            .getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                    int dateTakenColumn = cursor
                            .getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
                    int bucketIdColumn = cursor
                            .getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
                    int pathColumn = cursor
                            .getColumnIndex(MediaStore.Images.Media.DATA);
                    String value = "";
                    String dateTaken = "";
                    String bucketId = "";
                    String path = "";
                    do {
                        value = cursor.getString(bucketColumn);
                        dateTaken = cursor.getString(dateTakenColumn);
                        bucketId = cursor.getString(bucketIdColumn);
                        path = cursor.getString(pathColumn);
                        // Any image whose path contains a DCIM folder counts toward "Camera",
                        // whatever its bucket name, so all DCIM subfolders merge into one album.
                        if(path != null && path.indexOf("/DCIM/")!=-1){
                            value="Camera";
                        }
                        // A row with no album name is skipped (as the video albums do).
                        if (value == null) {
                            // Inside a do-while, continue still evaluates moveToNext, so the loop
                            // advances past the skipped row.
                            continue;
                        }
                        // Counts rows per album name. Example: rows A, A, B give A=2 and B=1.
                        count = 0;
                        if (albumTable.containsKey(value)) {
                            count = albumTable.get(value);
                        }
                        count++;
                        albumTable.put(value, count);
                    } while (cursor.moveToNext());
                }
                // Hashtable enumeration order is unspecified, so the album order can differ from
                // the query order and between loads.
                Enumeration<String> keys = albumTable.keys();
                String key = "";
                while (keys.hasMoreElements()) {
                    key = keys.nextElement();
                    albums.add(new AlbumItem(key, "" + albumTable.get(key)));
                }
            }
            cursor.close();

        } catch (Exception ex) {

        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        // Exceptions are swallowed above, so the cache receives whatever was collected, possibly
        // an empty list.
        AlbumCache.setAlbums(albums);
        return "SUCCESS";
    }

    /**
     * Loads the Video Albums
     *
     * @return always "SUCCESS"
     */
    private String loadVideoAlbums() {
        Cursor cursor = null;
        AlbumCache.setAlbums(null);
        try {
            String[] projection = {
                    MediaStore.Video.Media._ID,
                    MediaStore.Video.VideoColumns.BUCKET_ID,
                    MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME,
                    MediaStore.Video.VideoColumns.DATE_TAKEN };
            // Videos are grouped by bucket display name only; no DATA column is queried, so there
            // is no "Camera" merging.
            cursor = getActivity().getContentResolver().query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, "", null, "");

            Hashtable<String, Integer> albumTable = new Hashtable<String, Integer>();
            int count = 0;
            albums = new ArrayList<AlbumItem>();
            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    int bucketColumn = cursor
                            .getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME);
                    int dateTakenColumn = cursor
                            .getColumnIndex(MediaStore.Video.Media.DATE_TAKEN);
                    int bucketIdColumn = cursor
                            .getColumnIndex(MediaStore.Video.Media.BUCKET_ID);
                    String value = "";
                    String dateTaken = "";
                    String bucketId = "";
                    do {
                        value = cursor.getString(bucketColumn);
                        dateTaken = cursor.getString(dateTakenColumn);
                        bucketId = cursor.getString(bucketIdColumn);
                        if (value == null) {
                            continue;
                        }
                        count = 0;
                        if (albumTable.containsKey(value)) {
                            count = albumTable.get(value);
                        }
                        count++;
                        albumTable.put(value, count);
                    } while (cursor.moveToNext());
                }
                Enumeration<String> keys = albumTable.keys();
                String key = "";
                while (keys.hasMoreElements()) {
                    key = keys.nextElement();
                    albums.add(new AlbumItem(key, "" + albumTable.get(key)));
                }
            }
            cursor.close();

        } catch (Exception ex) {

        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        AlbumCache.setAlbums(albums);
        return "SUCCESS";
    }
}
