package com.dordero.android.ibackup.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import java.util.ArrayList;
import java.util.HashMap;

import app.backup.AppPreferences;
import app.backup.DeleteTask;
import app.backup.DiskBitmapLoader;
import app.backup.KeyRotateTask;
import app.backup.ShareTask;
import app.backup.RestoreTask;
import app.backup.ResultListener2;
import app.backup.StringListCallback;
import app.backup.Utility;
import callback.ShareResultListener;

import com.dordero.android.ibackup.activity.util.ArrayListContainer;
import com.dordero.android.ibackup.activity.interfaces.RotateInterface;
import com.dordero.android.ibackup.activity.trustedDevice.SendTrustedDeviceOTPTask;
import com.dordero.android.ibackup.activity.trustedDevice.TrustedDeviceActivity;
import com.dordero.android.ibackup.activity.util.ClipboardInterface;
import com.dordero.android.ibackup.activity.util.FileInfo;
import com.dordero.android.ibackup.activity.util.ShareInfo;

/**
 * One file of a listing: its name, size, date and version, with its versions (VersionsDialogFragment)
 * and delete. PagerActivity shows it on a phone, FileListActivity beside the list on a wide screen.
 * Arguments: filename, filepath (server path), drivepath (its folder), drivename, filelmd, category,
 * position. It pages through the cached listing of that category (the files' server images,
 * getThumbnail type I, through the host's loader); its menu rotates the shown photo on the server
 * (a new version) and goes back to the thumbnail grid. Older screens call it PagerFragment.
 */
public class FileDetailFragment extends Fragment implements StringListCallback, ResultListener2, ShareResultListener,
		RotateInterface, app.callbacks.RotateCallback {

	/** The restore of a picked version; the host's back key cancels it. */
	public AsyncTask downloadTask = null;
	/** The version restore that waits for the trusted-device code: name, path, folder, version. */
	private String[] pendingRestore = null;

	private String fileName = "";
	private String filePath = "";
	private String drivePath = "";
	private String version = "";
	private TextView detailsView = null;
	private ShareTask shareTask = null;
	private boolean copyLink = false;
	private ViewPager pager = null;
	private TextView nameView = null;
	private String category = "gallery";
	private int position = 0;
	/** The file the running rotate acts on: its name and folder when the rotate was started. */
	private String rotateName = "";
	private String rotateDrivePath = "";

	public interface ItemSelectionListener {
		void onItemSelected(Integer position, String category, String drivePath, String driveName, String path);
	}

	public interface PanelStateProvider {
		boolean isPanelOpen();
	}

	public interface ViewTypeListener {
		void onViewTypeChanged(String viewType);
	}

	public interface EmptyListListener {
		void onEmptyList();
	}

	/** Hosts that show the detail pane's status. */
	public interface StatusListener {
	}

	/** Hosts whose listing is reloaded after a change made from the detail pane. */
	public interface RefreshListener {
	}

	public static FileDetailFragment newInstance(Bundle data) {
		FileDetailFragment fragment = new FileDetailFragment();
		fragment.setArguments(data);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			fileName = valueOf(args.getString("filename"));
			filePath = valueOf(args.getString("filepath"));
			drivePath = valueOf(args.getString("drivepath"));
			position = args.getInt("position", 0);
			if (args.getString("category") != null) {
				category = args.getString("category");
			}
		}
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.filedetail, container, false);
		nameView = (TextView) view.findViewById(R.id.id_detail_name);
		nameView.setText(fileName);
		detailsView = (TextView) view.findViewById(R.id.id_detail_info);
		Button versionsButton = (Button) view.findViewById(R.id.id_detail_versions);
		versionsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showVersions();
			}
		});
		Button deleteButton = (Button) view.findViewById(R.id.id_detail_delete);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ActionDialogFragment dialog = new ActionDialogFragment(FileDetailFragment.this, 0);
				dialog.show(getParentFragmentManager(), "dialog");
			}
		});
		showDetails();
		pager = (ViewPager) view.findViewById(R.id.id_detail_pager);
		pager.setAdapter(new ImagePagerAdapter());
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int page) {
				showItem(page);
			}
		});
		if (!getItems().isEmpty()) {
			position = Math.max(0, Math.min(position, getItems().size() - 1));
			pager.setCurrentItem(position, false);
			showItem(position);
		}
		return view;
	}

	private void showDetails() {
		HashMap<String, String> record = Utility.getRecordMap(fileName, drivePath, requireActivity().getApplicationContext(), "0");
		if (record != null) {
			version = valueOf(record.get("version"));
			detailsView.setText(Utility.formatSizeString(record.get("contentlength")) + "  "
					+ valueOf(record.get("lastmodifieddate")) + "  Version " + version);
		}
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

	/** The shown page becomes the file the details, versions, delete, share and rotate act on. */
	private void showItem(int page) {
		position = page;
		FileInfo item = getItems().get(page);
		fileName = item.filename;
		drivePath = item.filepath;
		filePath = remotePath(item);
		nameView.setText(fileName);
		showDetails();
		if (getActivity() instanceof ItemSelectionListener) {
			String driveName = getArguments() == null ? "" : getArguments().getString("drivename");
			((ItemSelectionListener) getActivity()).onItemSelected(page, category, drivePath, driveName, filePath);
		}
		if (getActivity() != null) {
			getActivity().invalidateOptionsMenu();
		}
	}

	static String remotePath(FileInfo item) {
		return item.filepath.endsWith("/") ? item.filepath + item.filename : item.filepath + "/" + item.filename;
	}

	/** getThumbnail URL of the item's current version, as the thumbnail grid builds it. */
	String imageUrl(FileInfo item) {
		SharedPreferences prefs = AppPreferences.getPreferences();
		String key = prefs.getString("encpassword", "");
		if (key != null && !key.equals("")) {
			key = Utility.decryptPassword(requireActivity().getApplicationContext(), key);
		}
		String ver = Utility.getRecordValueByName(requireActivity(), item.filename, item.filepath);
		try {
			return "https://" + prefs.getString("servername", "") + "/sc/evs/getThumbnail?uid="
					+ URLEncoder.encode(prefs.getString("username", ""), "UTF-8") + "&pwd="
					+ URLEncoder.encode(prefs.getString("password", ""), "UTF-8") + "&p="
					+ URLEncoder.encode(remotePath(item), "UTF-8") + "&thumbnail_type=I&version="
					+ valueOf(ver) + "&pvtkey=" + URLEncoder.encode(valueOf(key), "UTF-8");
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
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.filedetail_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem rotate = menu.findItem(R.id.id_rotate);
		if (rotate != null) {
			rotate.setVisible(Utility.isImageFile(fileName));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.id_rotate) {
			new ActionDialogFragment(requireActivity(), this, 20).show(getParentFragmentManager(), "dialog");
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

	/** RotateImageTask's report; this screen rotates through KeyRotateTask, which reports to onRotateFinished. */
	@Override
	public void onRotateImageTaskCompleted(String newAbsPathAfterRotate, String existingStrSelectedDrivePathToRemove,
			String strFileLocalPath, String OutputImagePath, String fileName) {
	}

	private void rotate(String angle) {
		if (!Utility.isNetworkAvailable(requireActivity().getApplicationContext())) {
			Utility.showShortToast(requireActivity().getApplicationContext(), "No Internet Connection");
			return;
		}
		rotateName = fileName;
		rotateDrivePath = drivePath;
		new KeyRotateTask(requireActivity().getApplicationContext(), this, "0").execute(filePath, angle);
	}

	/** The server keeps the rotated photo as a new version: the listing row takes it and the page loads it. */
	@Override
	public void onRotateFinished(String result, String lastModified, String newVersion, String fileSize, String angle) {
		if (!isAdded()) {
			return;
		}
		if (!"SUCCESS".equals(result)) {
			if (result != null && !result.equals("")) {
				Utility.showShortToast(requireActivity().getApplicationContext(), result);
			}
			return;
		}
		ContentValues values = new ContentValues();
		values.put("version", newVersion);
		values.put("lastmodifieddate", lastModified);
		values.put("contentlength", fileSize);
		Utility.updateContentValues(requireActivity().getApplicationContext(), rotateName, rotateDrivePath, values);
		showDetails();
		pager.getAdapter().notifyDataSetChanged();
	}

	private class ImagePagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return getItems().size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int page) {
			ImageView image = new ImageView(container.getContext());
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			String url = imageUrl(getItems().get(page));
			image.setTag(url);
			getImageLoader().loadImage(url, image);
			container.addView(image);
			return image;
		}

		@Override
		public void destroyItem(ViewGroup container, int page, Object object) {
			container.removeView((View) object);
		}

		/** A page whose file has a new version is made again, so a rotated photo is fetched anew. */
		@Override
		public int getItemPosition(Object object) {
			View view = (View) object;
			for (int i = 0; i < getItems().size(); i++) {
				if (imageUrl(getItems().get(i)).equals(view.getTag())) {
					return i;
				}
			}
			return POSITION_NONE;
		}
	}

	private void showVersions() {
		Bundle data = new Bundle();
		data.putString("drivepath", drivePath);
		data.putString("drivename", getArguments() == null ? "" : getArguments().getString("drivename"));
		data.putString("filename", fileName);
		data.putString("filepath", filePath);
		data.putString("is_fromSync", "0");
		VersionsDialogFragment dialog = new VersionsDialogFragment();
		dialog.setArguments(data);
		FragmentTransaction ft = getParentFragmentManager().beginTransaction();
		dialog.show(ft, "versions");
	}

	/** Shows a picked version's number in the details. */
	public void loadFileVersion(String name, String path, String folder, String fileVersion) {
		version = fileVersion;
		if (detailsView != null) {
			detailsView.setText("Version " + fileVersion);
		}
	}

	/**
	 * Restores a picked version of the file into the download folder. A device not trusted yet asks for the mailed code
	 * first (TrustedDeviceActivity, 3023), as the list's restore does; its success restores the version then.
	 */
	public void downloadFile(String name, String path, String folder, String fileVersion) {
		if (!AppPreferences.getPreferences().getBoolean("isThisDeviceIPTrusted", false)) {
			pendingRestore = new String[] { name, path, folder, fileVersion };
			Utility.startSendTrustedOtp(requireActivity(), false, new SendTrustedDeviceOTPTask.SendTrustedDeviceOTPTaskInterface() {
				@Override
				public void onSendTrustedDeviceOTPTaskCompleted(boolean resend) {
					if (!resend) {
						startActivityForResult(new Intent(requireActivity(), TrustedDeviceActivity.class), 3023);
					}
				}
			});
			return;
		}
		Context context = requireActivity().getApplicationContext();
		String dirPath = path.substring(0, path.lastIndexOf("/"));
		if (dirPath.equals("")) {
			dirPath = "/";
		}
		String localPath = Utility.getDownloadPath(context) + dirPath;
		String fileType = Utility.isImageFile(name) ? "image" : Utility.isVideoFile(name) ? "video" : "other";
		downloadTask = new RestoreTask(requireActivity(), this, 0, 0, false);
		((RestoreTask) downloadTask).execute(name, dirPath, fileVersion, "new", path, fileType, localPath,
				String.valueOf(System.currentTimeMillis()), name);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 3023 && data != null && "SUCCESS".equals(data.getStringExtra("VerifyTrustedDeviceOTPTaskResponse"))
				&& pendingRestore != null) {
			downloadFile(pendingRestore[0], pendingRestore[1], pendingRestore[2], pendingRestore[3]);
		}
	}

	/** OK on DialogFragmentHandler's dialog 5, which nothing built shows: the shown file is restored into the download folder. */
	public void save() {
		downloadFile(fileName, filePath, drivePath, version);
	}

	/** Delete confirmed (ActionDialogFragment type 0): the file is deleted on the server. */
	public void startDelete() {
		new DeleteTask(requireActivity().getApplicationContext(), this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				new String[][] { new String[] { filePath } });
	}

	/** Share password given (ActionDialogFragment type 33): the share choice follows. */
	public void showPicker() {
		new ActionDialogFragment(this, requireActivity(), 10).show(getParentFragmentManager(), "dialog");
	}

	@Override
	public void onNormalShare() {
		copyLink = false;
		createShareLink();
	}

	@Override
	public void onCopyPublicLink() {
		copyLink = true;
		createShareLink();
	}

	private void createShareLink() {
		ArrayListContainer.setFilesForShare(null);
		ArrayListContainer.getFilesForShare().add(new ShareInfo(filePath, "file", fileName, "N", version, "0"));
		shareTask = new ShareTask(requireActivity(), this);
		shareTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { "", "" });
	}

	/** The link is copied, or handed to the app the user picks. */
	@Override
	public void onShareResult(String[] entries) {
		if (!isAdded() || !"SUCCESS".equalsIgnoreCase(shareTask.getResultStatus())) {
			return;
		}
		String link = shareTask.getShareUrl();
		if (copyLink) {
			ClipboardInterface.copyLink(requireActivity().getApplicationContext(), link);
		} else {
			Intent send = new Intent(Intent.ACTION_SEND);
			send.setType("text/plain");
			send.putExtra(Intent.EXTRA_TEXT, link);
			startActivity(Intent.createChooser(send, getString(R.string.share_with)));
		}
	}

	@Override
	public void onListReady(ArrayList<String> deleted) {
		if (!isAdded()) {
			return;
		}
		if (deleted.contains(filePath)) {
			Utility.deleteFileInfo(requireActivity().getApplicationContext(), drivePath, fileName);
			Utility.showShortToast(requireActivity().getApplicationContext(), "Selected item has been deleted");
			if (getActivity() instanceof EmptyListListener) {
				((EmptyListListener) getActivity()).onEmptyList();
			}
		}
	}

	@Override
	public void onResult2(String result) {
		downloadTask = null;
	}

	private static String valueOf(String value) {
		return value == null ? "" : value;
	}
}
