package com.dordero.android.ibackup.activity;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dordero.android.ibackup.activity.util.ArrayListContainer;
import com.dordero.android.ibackup.activity.util.FileInfo;

import app.backup.AppPreferences;
import app.backup.DiskBitmapLoader;
import app.backup.KeyRotateTask;
import app.backup.Utility;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Full-screen pager over the files of one listing (the "pagerdata" of PagerActivity, or the detail
 * pane of FileListActivity): each page shows the file's server image (getThumbnail, type I)
 * through the host's image loader. Its menu rotates the shown photo on the server and switches
 * back to the thumbnail grid. Older versions of this screen call it PagerFragment.
 */
public class FileDetailFragment extends Fragment implements callback.RotateCallback,
		app.callbacks.RotateCallback {

	/** Host told which item the pager shows (position, category, drive path, drive name, file path). */
	public interface ItemSelectionListener {
		void onItemSelected(Integer position, String category, String drivePath, String driveName, String path);
	}

	public interface PanelStateProvider {
		boolean isPanelOpen();
	}

	/** Host asked to show the listing in another view ("gallery": the thumbnail grid). */
	public interface ViewTypeListener {
		void onViewTypeChanged(String viewType);
	}

	/** Marks the hosts of this fragment; the pager asks nothing of it. */
	public interface StatusListener {
	}

	public interface EmptyListListener {
		void onEmptyList();
	}

	/** Listing to load again after the server changed one of its files. */
	public interface RefreshListener {
		void onRefreshRequested();
	}

	/** A running download of the shown file; the host cancels it on back. */
	public AsyncTask downloadTask = null;

	private ViewPager pager;
	private TextView nameView;
	private String category = "gallery";
	private String drivePath = "";
	private String driveName = "";
	private int position = 0;
	private KeyRotateTask rotateTask = null;

	public static FileDetailFragment newInstance(Bundle data) {
		FileDetailFragment fragment = new FileDetailFragment();
		fragment.setArguments(data == null ? new Bundle() : data);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		Bundle args = getArguments();
		if (args != null) {
			position = args.getInt("position", 0);
			if (args.getString("category") != null) {
				category = args.getString("category");
			}
			if (args.getString("drivepath") != null) {
				drivePath = args.getString("drivepath");
			}
			if (args.getString("drivename") != null) {
				driveName = args.getString("drivename");
			}
		}
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.layout_filedetail, container, false);
		nameView = root.findViewById(R.id.id_detail_name);
		pager = root.findViewById(R.id.id_detail_pager);
		pager.setAdapter(new ImagePagerAdapter());
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int page) {
				showItem(page);
			}
		});
		if (getItems().isEmpty()) {
			if (getActivity() instanceof EmptyListListener) {
				((EmptyListListener) getActivity()).onEmptyList();
			}
		} else {
			position = Math.max(0, Math.min(position, getItems().size() - 1));
			pager.setCurrentItem(position, false);
			showItem(position);
		}
		return root;
	}

	/** The cached listing the pager walks through, by the category it was opened for. */
	ArrayList<FileInfo> getItems() {
		if (category.equalsIgnoreCase("search")) {
			return ArrayListContainer.getSearchFilesWithThumb();
		} else if (category.equalsIgnoreCase("shortcut")) {
			return ArrayListContainer.getFavFilesWithThumb();
		} else if (category.startsWith("sharelist")) {
			return ArrayListContainer.getShareFilesWithThumb();
		} else if (category.startsWith("offline")) {
			return ArrayListContainer.getOfflineFilesWithThumb();
		}
		return ArrayListContainer.getGalleryFilesWithThumb();
	}

	private void showItem(int page) {
		position = page;
		FileInfo item = getItems().get(page);
		nameView.setText(item.filename);
		if (getActivity() instanceof ItemSelectionListener) {
			((ItemSelectionListener) getActivity()).onItemSelected(page, category, drivePath, driveName,
					remotePath(item));
		}
		if (getActivity() != null) {
			getActivity().invalidateOptionsMenu();
		}
	}

	static String remotePath(FileInfo item) {
		return item.filepath.endsWith("/") ? item.filepath + item.filename : item.filepath + "/" + item.filename;
	}

	/** getThumbnail URL of the item's current version, as the thumbnail grid builds it, at the large size. */
	String imageUrl(FileInfo item) {
		SharedPreferences prefs = AppPreferences.getPreferences();
		String key = prefs.getString("encpassword", "");
		if (key != null && !key.equals("")) {
			key = Utility.decryptPassword(requireActivity().getApplicationContext(), key);
		}
		String version = Utility.getRecordValueByName(requireActivity(), item.filename, item.filepath);
		try {
			return "https://" + prefs.getString("servername", "") + "/sc/evs/getThumbnail?uid="
					+ URLEncoder.encode(prefs.getString("username", ""), "UTF-8") + "&pwd="
					+ URLEncoder.encode(prefs.getString("password", ""), "UTF-8") + "&p="
					+ URLEncoder.encode(remotePath(item), "UTF-8") + "&thumbnail_type=I&version="
					+ (version == null ? "" : version) + "&pvtkey=" + URLEncoder.encode(key == null ? "" : key, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}

	private DiskBitmapLoader getImageLoader() {
		if (getActivity() instanceof PagerActivity) {
			return ((PagerActivity) getActivity()).getImageLoader();
		}
		return ((FileListActivity) getActivity()).getImageLoader();
	}

	@Override
	public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
		inflater.inflate(R.menu.filedetail_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(@NonNull Menu menu) {
		MenuItem rotate = menu.findItem(R.id.id_rotate);
		if (rotate != null) {
			rotate.setVisible(!getItems().isEmpty() && position < getItems().size()
					&& Utility.isImageFile(getItems().get(position).filename));
		}
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.id_rotate) {
			FragmentTransaction ft = getParentFragmentManager().beginTransaction();
			new ActionDialogFragment(requireActivity(), this, 20).show(ft, "dialog");
			return true;
		} else if (id == R.id.id_gridview) {
			if (getActivity() instanceof ViewTypeListener) {
				((ViewTypeListener) getActivity()).onViewTypeChanged("gallery");
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void rotateLeft() {
		rotate("270");
	}

	@Override
	public void rotateRight() {
		rotate("90");
	}

	private void rotate(String angle) {
		if (!Utility.isNetworkAvailable(requireActivity().getApplicationContext())) {
			Utility.showShortToast(requireActivity().getApplicationContext(), "No Internet Connection");
			return;
		}
		rotateTask = new KeyRotateTask(requireActivity().getApplicationContext(), this, "0");
		rotateTask.execute(remotePath(getItems().get(position)), angle);
	}

	/** The server keeps the rotated photo as a new version: the listing row takes it and the page reloads it. */
	@Override
	public void onRotateFinished(String result, String lastModified, String version, String fileSize, String angle) {
		rotateTask = null;
		if (!isAdded()) {
			return;
		}
		if (!"SUCCESS".equals(result)) {
			if (result != null && !result.equals("")) {
				Utility.showShortToast(requireActivity().getApplicationContext(), result);
			}
			return;
		}
		FileInfo item = getItems().get(position);
		ContentValues values = new ContentValues();
		values.put("version", version);
		values.put("lastmodifieddate", lastModified);
		values.put("contentlength", fileSize);
		Utility.updateContentValues(requireActivity().getApplicationContext(), item.filename, item.filepath, values);
		pager.getAdapter().notifyDataSetChanged();
		if (getActivity() instanceof RefreshListener) {
			((RefreshListener) getActivity()).onRefreshRequested();
		}
	}

	private class ImagePagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return getItems().size();
		}

		@Override
		public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
			return view == object;
		}

		@NonNull
		@Override
		public Object instantiateItem(@NonNull ViewGroup container, int page) {
			ImageView image = new ImageView(container.getContext());
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			String url = imageUrl(getItems().get(page));
			image.setTag(url);
			getImageLoader().loadImage(url, image);
			container.addView(image);
			return image;
		}

		@Override
		public void destroyItem(@NonNull ViewGroup container, int page, @NonNull Object object) {
			container.removeView((View) object);
		}

		/** Pages whose file changed version are made again, so a rotated photo is fetched anew. */
		@Override
		public int getItemPosition(@NonNull Object object) {
			View view = (View) object;
			for (int i = 0; i < getItems().size(); i++) {
				if (imageUrl(getItems().get(i)).equals(view.getTag())) {
					return i;
				}
			}
			return POSITION_NONE;
		}
	}
}
