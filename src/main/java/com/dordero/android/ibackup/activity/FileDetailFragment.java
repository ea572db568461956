package com.dordero.android.ibackup.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.HashMap;

import app.backup.DeleteTask;
import app.backup.ShareTask;
import app.backup.RestoreTask;
import app.backup.ResultListener2;
import app.backup.StringListCallback;
import app.backup.Utility;
import callback.ShareResultListener;

import com.dordero.android.ibackup.activity.util.ArrayListContainer;
import com.dordero.android.ibackup.activity.util.ClipboardInterface;
import com.dordero.android.ibackup.activity.util.ShareInfo;

/**
 * One file of a listing: its name, size, date and version, with its versions (VersionsDialogFragment)
 * and delete. PagerActivity shows it on a phone, FileListActivity beside the list on a wide screen.
 * Arguments: filename, filepath (server path), drivepath (its folder), drivename, filelmd, category.
 */
public class FileDetailFragment extends Fragment implements StringListCallback, ResultListener2, ShareResultListener {

	/** The restore of a picked version; the host's back key cancels it. */
	public AsyncTask downloadTask = null;

	private String fileName = "";
	private String filePath = "";
	private String drivePath = "";
	private String version = "";
	private TextView detailsView = null;
	private ShareTask shareTask = null;
	private boolean copyLink = false;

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
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.filedetail, container, false);
		((TextView) view.findViewById(R.id.id_detail_name)).setText(fileName);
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
		HashMap<String, String> record = Utility.getRecordMap(fileName, drivePath, requireActivity().getApplicationContext(), "0");
		if (record != null) {
			version = valueOf(record.get("version"));
			detailsView.setText(Utility.formatSizeString(record.get("contentlength")) + "  "
					+ valueOf(record.get("lastmodifieddate")) + "  Version " + version);
		}
		return view;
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

	/** Restores a picked version of the file into the download folder. */
	public void downloadFile(String name, String path, String folder, String fileVersion) {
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
