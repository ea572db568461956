package com.dordero.android.ibackup.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.widget.CheckBox;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.AccessToken;
import com.dordero.android.ibackup.activity.coverflow.CoverflowDialogFragment;
import com.dordero.android.ibackup.activity.interfaces.CommonShareInterface;
import com.dordero.android.ibackup.activity.twitter.TweetTask;
import com.dordero.android.ibackup.activity.twitter.TwitterAuthenticateTask;
import com.dordero.android.ibackup.activity.twitter.TwitterWebviewFragment;
import com.dordero.android.ibackup.activity.util.CopyInterface;
import com.dordero.android.ibackup.activity.util.DownloadProcessInterface;
import com.dordero.android.ibackup.activity.util.DownloadProcessTask;
import com.dordero.android.ibackup.activity.util.ExportDialogFragment;
import com.dordero.android.ibackup.activity.util.FileListAdapter_new;
import com.dordero.android.ibackup.activity.util.GetTokenTask;
import com.dordero.android.ibackup.activity.util.MoveInterface;
import com.dordero.android.ibackup.activity.util.MultipleDeleteInterFace;
import com.dordero.android.ibackup.activity.util.RenameInterface;
import com.dordero.android.ibackup.activity.util.SelectionDescription;
import com.dordero.android.ibackup.activity.util.ShareSettingInterface;
import com.dordero.android.ibackup.activity.util.Utility;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class FileFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, LoaderManager.LoaderCallbacks<Cursor>,
MultipleDeleteInterFace, CopyInterface, RenameInterface, CommonShareInterface, ExportDialogFragment.ExportInterface, TwitterAuthenticateTask.TwitterAuthenticateTaskInterface,
TweetTask.TweetTaskInterface, TwitterWebviewFragment.TwitterCallBackInterface, ShareSettingInterface, MoveInterface, DownloadProcessInterface, PagerFragment.UpdateListAdapterInterface,
GetTokenTask.GetTokenTaskInterface
{
	private int resfolderCount;

	public DownloadProcessTask downloadProcesstask;
	public String is_syncList;
	private Boolean hasSmsPermissions;
	private Boolean hasCallLogsPermissions;
	private Boolean hasStoragePermissions;
	private Boolean hasCalendarPermissions;
	private Boolean hasContactPermissions;
	private Boolean neverAskAgainClickedForStorage;
	private Boolean neverAskAgainClickedForSms;
	private Boolean neverAskAgainClickedForCallLogs;
	private Boolean neverAskAgainClickedForContact;
	private Boolean neverAskAgainClickedForCalendar;
	private Boolean neverAskAgainClickedForAndroid, hasAndroidPermissions;
	final HashMap<String, String> map = new HashMap<String, String>();
	private String[] requestPermissionsforSelectAll;
	boolean showRationale;
	ArrayList<String> neverAskAgainList;

	boolean callItemListClicked, callOnLongItemClicked;
	Context context;
	CheckBox checkBox;
	public FileListAdapter_new fileListAdapterNew;
	Activity act;
	String filetype,lmd,filename,fileThumb,fileVersion;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		switch (requestCode) {
		case 220:
		case 226:
			// If request is cancelled, the result arrays are empty.
			hasStoragePermissions = true;
			for (int i = 0; i < permissions.length; i++) {
				String permission = permissions[i];
				if (android.Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission)
						|| android.Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {

					int resultCode = grantResults[i];
					if (resultCode == PackageManager.PERMISSION_DENIED) {
						hasStoragePermissions = false;
						boolean showRationale = this.shouldShowRequestPermissionRationale(permission);
						if (!showRationale) {
							// user also checked "never ask again"
							neverAskAgainClickedForStorage = true;
						}
					} else {
						hasStoragePermissions = true;
					}
				}
			}
			if (requestCode == 226) {
				if (hasStoragePermissions) {
					restoreAllFilesAndFolder();
				}
			} else {
				if (hasStoragePermissions) {
					if(callOnLongItemClicked){
						callOnLongItemClick(filename, filetype, lmd, fileThumb, fileVersion,checkBox);
						callOnLongItemClicked = false;
					} else if (callItemListClicked) {
						callItemListClicking(filename, filetype, lmd, fileThumb, fileVersion,checkBox);
						callItemListClicked = false;
					}
				}
			}
			break;
		case 221:
			Cursor positionCursor = fileListAdapterNew.getCursor();
			ArrayList<String> allPermissionList = new ArrayList<String>();
			HashMap<Integer, String> positionMap = new HashMap<Integer, String>();
			for (int i = 0; i < requestPermissionsforSelectAll.length; i++) {
				allPermissionList.add(requestPermissionsforSelectAll[i]);
			}
			ArrayList<String> accessPermissionList = new ArrayList<String>();
			for (int i = 0; i < permissions.length; i++) {
				accessPermissionList.add(permissions[i]);
			}
			allPermissionList.removeAll(accessPermissionList);
			for (int i = 0; i < permissions.length; i++) {
				if (grantResults[i] != PackageManager.PERMISSION_DENIED) {
					allPermissionList.add(permissions[i]);
				}
			}
			for (String permission : requestPermissionsforSelectAll) {
				showRationale = shouldShowRequestPermissionRationale(permission);
				if (!showRationale && !allPermissionList.contains(permission)) {
					neverAskAgainList.add(permission);
				}
			}
			if (neverAskAgainList != null && neverAskAgainList.size() > 0) {
				showNeverAskAgainDialogForSelectAll(neverAskAgainList);
			}
			// map each granted permission to the cursor positions it unlocks
			for (int i = 0; i < allPermissionList.size(); i++) {
				if (allPermissionList.get(i).equals(android.Manifest.permission.READ_EXTERNAL_STORAGE)
						|| allPermissionList.get(i).equals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					positionMap.put(4, "");
					positionMap.put(5, "");
					positionMap.put(6, "");
					positionMap.put(7, "");
				} else if (allPermissionList.get(i).equals(android.Manifest.permission.READ_CONTACTS)
						|| allPermissionList.get(i).equals(android.Manifest.permission.WRITE_CONTACTS)) {
					positionMap.put(0, "");
				} else if (allPermissionList.get(i).equals(android.Manifest.permission.READ_CALENDAR)
						|| allPermissionList.get(i).equals(android.Manifest.permission.WRITE_CALENDAR)) {
					positionMap.put(1, "");
				} else if (allPermissionList.get(i).equals(android.Manifest.permission.READ_PHONE_STATE)) {
					positionMap.put(3, "");
				} else if (allPermissionList.get(i).equals(android.Manifest.permission.READ_SMS)) {
					positionMap.put(2, "");
				}
			}
			callSelectAll(positionCursor, positionMap);
			break;
		case 224:

			//if request is cancelled, the result arrays are empty
			hasSmsPermissions = true;
			for(int i = 0; i < permissions.length; i++)
			{
				String permission = permissions[i];
				int resultCode = grantResults[i];
				if (resultCode == PackageManager.PERMISSION_DENIED){
					hasSmsPermissions = false;
					boolean showRationale = this.shouldShowRequestPermissionRationale( permission );
					if (! showRationale) {
						// user also checked "never ask again"
						neverAskAgainClickedForSms = true;

					}
				}
			}

			if(hasSmsPermissions){
				if(callOnLongItemClicked){
					callOnLongItemClick(filename, filetype, lmd, fileThumb, fileVersion,checkBox);
					callOnLongItemClicked = false;
				} else if (callItemListClicked) {
					callItemListClicking(filename, filetype, lmd, fileThumb, fileVersion,checkBox);
					callItemListClicked = false;
				}
			}
			break;
		case 225:
			//if request is cancelled, the result arrays are empty
			hasCallLogsPermissions = true;
			for(int i = 0; i < permissions.length; i++)
			{
				String permission = permissions[i];
				int resultCode = grantResults[i];
				if (resultCode == PackageManager.PERMISSION_DENIED){
					hasCallLogsPermissions = false;
					boolean showRationale = this.shouldShowRequestPermissionRationale( permission );
					if (! showRationale) {
						// user also checked "never ask again"
						neverAskAgainClickedForCallLogs = true;

					}
				}
			}

			if(hasCallLogsPermissions){
				if(callOnLongItemClicked){
					callOnLongItemClick(filename, filetype, lmd, fileThumb, fileVersion,checkBox);
					callOnLongItemClicked = false;
				} else if (callItemListClicked) {
					callItemListClicking(filename, filetype, lmd, fileThumb, fileVersion,checkBox);
					callItemListClicked = false;
				}
			}
			break;
		case 222:
			//if request is cancelled, the result arrays are empty
			hasContactPermissions = true;
			for(int i = 0; i < permissions.length; i++)
			{
				String permission = permissions[i];
				int resultCode = grantResults[i];
				if (resultCode == PackageManager.PERMISSION_DENIED){
					hasContactPermissions = false;
					boolean showRationale = this.shouldShowRequestPermissionRationale( permission );
					if (! showRationale) {
						// user also checked "never ask again"
						neverAskAgainClickedForContact = true;

					}
				}
			}

			if(hasContactPermissions){
				if(callOnLongItemClicked){
					callOnLongItemClick(filename, filetype, lmd, fileThumb, fileVersion,checkBox);
					callOnLongItemClicked = false;
				} else if (callItemListClicked) {
					callItemListClicking(filename, filetype, lmd, fileThumb, fileVersion,checkBox);
					callItemListClicked = false;
				}
			}
			break;
		case 223:
			//if request is cancelled, the result arrays are empty
			hasCalendarPermissions = true;
			for(int i = 0; i < permissions.length; i++)
			{
				String permission = permissions[i];
				int resultCode = grantResults[i];
				if (resultCode == PackageManager.PERMISSION_DENIED){
					hasCalendarPermissions = false;
					boolean showRationale = this.shouldShowRequestPermissionRationale( permission );
					if (! showRationale) {
						// user also checked "never ask again"
						neverAskAgainClickedForCalendar = true;

					}
				}
			}

			if(hasCalendarPermissions){
				if(callOnLongItemClicked){
					callOnLongItemClick(filename, filetype, lmd, fileThumb, fileVersion,checkBox);
					callOnLongItemClicked = false;
				} else if (callItemListClicked) {
					callItemListClicking(filename, filetype, lmd, fileThumb, fileVersion,checkBox);
					callItemListClicked = false;
				}
			}

			break;
		case 227:
			//if request is cancelled, the result arrays are empty
			hasAndroidPermissions = true;
			for(int i = 0; i < permissions.length; i++) {
				String permission = permissions[i];
				int resultCode = grantResults[i];
				if (resultCode == PackageManager.PERMISSION_DENIED) {
					hasAndroidPermissions = false;
					boolean showRationale = this.shouldShowRequestPermissionRationale(permission);
					if (!showRationale) {
						// user also checked "never ask again"
						neverAskAgainClickedForAndroid = true;

					}
				}
			}
			if (hasAndroidPermissions) {
				if(callOnLongItemClicked){
					callOnLongItemClick(filename, filetype, lmd, fileThumb, fileVersion,checkBox);
					callOnLongItemClicked = false;
				} else if (callItemListClicked) {
					callItemListClicking(filename, filetype, lmd, fileThumb, fileVersion,checkBox);
					callItemListClicked = false;
				}
			}
			break;

		}
	}

	private void showShareSettingDilaog() {
		FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
		Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.detach(prev);
		}
		DialogFragment dialogFragment = new CoverflowDialogFragment(FileFragment.this);
		dialogFragment.show(ft, "dialog");
	}

	public SelectionDescription describeSelection() {
		SelectionDescription description = new SelectionDescription();
		description.isMultiple = fileListAdapterNew.checkBoxMap.size() > 1? true : false;
		if (fileListAdapterNew.checkBoxMap.size() == 1) {
			String key = null;
			Set<String> set = fileListAdapterNew.checkBoxMap.keySet();
			Iterator<String> iter = set.iterator();
			while (iter.hasNext()) {
				key = iter.next();
			}
			description.itemType = fileListAdapterNew.checkBoxMap.get(key).get("filetype");
		} else {
			description.itemType = "";
		}
		return description;
	}

	@Override
	public void updateListAdapter() {
		fileListAdapterNew.notifyDataSetChanged();
	}


	/**
	 * restore files and folders based on condition
	 */
	public void restoreAllFilesAndFolder() {
		if (fileListAdapterNew.checkBoxMap.size() > 0) {

			if (resfolderCount > 0) {
				showDialog(19);
			} else {
				mulitpleRestore();
			}

		} else {
			Utility.showToast(getActivity(), "Select items to download");

		}

	}

	/**
	 * restore the selected files and folders
	 */
	public void mulitpleRestore() {
		Set<String> set = fileListAdapterNew.checkBoxMap.keySet();
		ArrayList<String> fileList = new ArrayList<String>();
		ArrayList<String> folderList = new ArrayList<String>();
		for (String item : set) {
			if (resfolderCount == 0) {
				fileList.add(item);
			} else {
				if (fileListAdapterNew.checkBoxMap.get(item).get("filetype").equalsIgnoreCase("folder")) {
					folderList.add(item);
				} else {
					fileList.add(item);
				}
			}

		}

		showDialog(18);
		downloadProcesstask = new DownloadProcessTask(getActivity(), this, fileList, folderList, is_syncList);
		downloadProcesstask.execute();

	}

	public void singleRestore(String fileName, String folderFlag) {
		ArrayList<String> fileList = new ArrayList<String>();
		ArrayList<String> folderList = new ArrayList<String>();

		if (folderFlag.equals("0")) {
			strSingleFolderPath = fileName;
			folderList.add(fileName);
			new Handler().post(new Runnable() {
				public void run() {
					showDialog(21);
				}
			});
		} else {
			fileList.add(fileName);
			new Handler().post(new Runnable() {
				public void run() {
					showDialog(18);
				}
			});
			downloadProcesstask = new DownloadProcessTask(getActivity(), this, fileList, folderList, is_syncList);
			downloadProcesstask.execute();
		}
	}

	String strSingleFolderPath;
	public void singleRestoreShowDialog() {
		ArrayList<String> fileList = new ArrayList<String>();
		ArrayList<String> folderList = new ArrayList<String>();
		folderList.add(strSingleFolderPath);
		new Handler().post(new Runnable() {
			public void run() {
				showDialog(18);
			}
		});
		downloadProcesstask = new DownloadProcessTask(getActivity(), this, fileList, folderList, is_syncList);
		downloadProcesstask.execute();
		strSingleFolderPath = "";
	}

	public void singleRestoreShowDialog(String filename) {
		ArrayList<String> fileList = new ArrayList<String>();
		ArrayList<String> folderList = new ArrayList<String>();

		folderList.add(filename);
		new Handler().post(new Runnable() {
			public void run() {
				showDialog(18);
			}
		});
		downloadProcesstask = new DownloadProcessTask(getActivity(), this, fileList, folderList, is_syncList);
		downloadProcesstask.execute();

	}

	public void restoreCancelDialog() {
		if(downloadProcesstask != null && downloadProcesstask.getStatus() != AsyncTask.Status.FINISHED)
			downloadProcesstask.cancel(true);
		if(act instanceof FileListActivity){
			((FileListActivity) act).removeAllFileFromDownloadList();
		}
	}

	@Override
	public void onDownloadProcessCompleted(String code) {
		try{
			removeDialog();
			if (code != null && code.equalsIgnoreCase("SUCCESS")) {
				refreshLoader("", 0);
			} else if (code != null && code.equalsIgnoreCase(context.getResources().getString(R.string.file_count_zero))) {
				Utility.showToast(context, context.getResources().getString(R.string.file_count_zero));
			}
        }catch(Exception e){
		    e.printStackTrace();
        }

	}
	GetTokenTask getTokenTask;
	public void getUpgradeURL() {
		SharedPreferences prefs = getActivity().getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
		String f = null;
		String s = null;
		String username = prefs.getString("username", f);
		String pswd = prefs.getString("password", s);

		showDialog(16);
		getTokenTask = new GetTokenTask(getActivity().getApplicationContext(), this);
		if (Build.VERSION.SDK_INT < 14)

			getTokenTask.execute("upgrade");
		else
			getTokenTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "upgrade");

	}

	@Override
	public void onGetTokenTaskCompleted(String token) {
		removeDialog();
		if (token.indexOf(":") != -1) {
			String[] response = token.split(":");
			String code = response[0];
			String data = response[1];// error message or token
			if (code.equalsIgnoreCase("SUCCESS")) {
				gotoUpgradePage(data);
			} else {
				Utility.showToast(getActivity().getApplicationContext(), data);
			}
		}
	}

	public void gotoUpgradePage(String token) {

		SharedPreferences preferences = getActivity().getApplicationContext().getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
		String location = preferences.getString("user_location", "");
		String url = "https://www5.backupsite.example/backup/desktop/Auto" + "?token=" + token;

		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
	}

	public void gotoWebLogin(String token) {
		String url = "https://app.backupsite.example/backup/desktop/Auto" + "?token=" + token;

		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
	}

	@Override
	public void onRefresh() {
		refreshListing();
	}


	private String getImageURL(String filename, String filePath, String fileType,String thumbnailVersion,String fileVersion) {
		String f = null;
		String uid;
		String pwd;
		String server;
		SharedPreferences sp = getActivity().getApplicationContext().getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);

		if (fileType.equalsIgnoreCase("1")) {
			server = sp.getString("idrive_sync_server_address", "");
			uid = sp.getString("idrivesync_username", "");
			pwd = sp.getString("idrivesync_password", "");
		} else {
			uid = sp.getString("username", "");
			pwd = sp.getString("password", "");
			server = sp.getString("servername", "");
		}

		String serverUrl = "https://" + server + "/sc/evs/getThumbnail";

		try {
			if (filePath.endsWith("/")) {
				f = java.net.URLEncoder.encode(filePath + filename, "UTF-8");
			} else {
				f = java.net.URLEncoder.encode(filePath + "/" + filename, "UTF-8");
			}
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}

		String uid_EnDe = URLEncoder.encode(uid);
		String pwd_EnDe = URLEncoder.encode(pwd);

		String URL = serverUrl + "?uid=" + uid_EnDe + "&pwd=" + pwd_EnDe + "&p=" + f + "&thumbnail_type=" + "I"+ "&version=" + fileVersion;

		return new String(URL);

	}

	private boolean hasPublishPermission() {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		return accessToken != null && accessToken.getPermissions().contains("publish_actions");
	}

}
