package com.dordero.android.ibackup.activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.view.ActionMode;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.dordero.android.ibackup.activity.calllogs.CallLogActivity;
import com.dordero.android.ibackup.activity.database.DbFileInfo;
import com.dordero.android.ibackup.activity.interfaces.CommonShareInterface;
import com.dordero.android.ibackup.activity.phone.CalendarActivity;
import com.dordero.android.ibackup.activity.phone.ContactActivity;
import com.dordero.android.ibackup.activity.sms.MySMSActivity;
import com.dordero.android.ibackup.activity.twitter.TweetTask;
import com.dordero.android.ibackup.activity.twitter.TwitterAuthenticateTask;
import com.dordero.android.ibackup.activity.twitter.TwitterWebviewFragment;
import com.dordero.android.ibackup.activity.util.ArrayListContainer;
import com.dordero.android.ibackup.activity.util.Constants;
import com.dordero.android.ibackup.activity.util.CopyInterface;
import com.dordero.android.ibackup.activity.util.DeleteFacebookBackupRequest;
import com.dordero.android.ibackup.activity.util.DownloadProcessInterface;
import com.dordero.android.ibackup.activity.util.ExportDialogFragment;
import com.dordero.android.ibackup.activity.util.FileInfo;
import com.dordero.android.ibackup.activity.util.FileListAdapter_new;
import com.dordero.android.ibackup.activity.util.GetTokenTask;
import com.dordero.android.ibackup.activity.util.IBackupApplication;
import com.dordero.android.ibackup.activity.util.MD5;
import com.dordero.android.ibackup.activity.util.MoveInterface;
import com.dordero.android.ibackup.activity.util.MultipleDeleteInterFace;
import com.dordero.android.ibackup.activity.util.RenameInterface;
import com.dordero.android.ibackup.activity.util.ShareSettingInterface;
import com.dordero.android.ibackup.activity.util.Utility;
import java.util.ArrayList;

public class FileFragment extends Fragment implements
		SwipeRefreshLayout.OnRefreshListener, LoaderManager.LoaderCallbacks<Cursor>,
		MultipleDeleteInterFace, CopyInterface, RenameInterface, CommonShareInterface,
		ExportDialogFragment.ExportInterface, TwitterAuthenticateTask.TwitterAuthenticateTaskInterface,
		TweetTask.TweetTaskInterface, TwitterWebviewFragment.TwitterCallBackInterface,
		ShareSettingInterface, MoveInterface, DownloadProcessInterface,PagerFragment.UpdateListAdapterInterface,
		GetTokenTask.GetTokenTaskInterface {

	public ActionMode oActionMode;
	public TextView textNoFile,textMiddle;

	public ProgressBar titleProgressBar;

	private ActionBar actionBar;
	private DbFileInfo fileDb = null;
	/**
	 * Static field, shared across instances.
	 */
	private static Boolean isBackPressed = false;

	private TextView countView;
	
	public Boolean isfromWelcome;
	public Boolean isLoadingFinished_forwelcome;
	private Boolean isbackupAll;
	public String strSelectedDrivePath = "";
	public String strSelectedDriveName = "";
	public String pathToDisplay;
	public boolean isRootPhoneFolder;
	public boolean isMyPhoneFolder;
	public boolean isPhoneFolder;
	private Boolean ismyphonefolder_selected;
	public boolean fromBack;
	private DialogFragment newFragment = null;

	
	Context context;
	private String isFromSearch;
	private String strSearchRoot;

	/*
	 * Below are the details of files and folder relevant to file manager
	 * functionility
	 */
	public FileListAdapter_new fileListAdapterNew;
	public TextView filePathView = null;
	
	/*
	 * Below are function/ variables relevant to copy/paste functionility
	 */
	String pasteFrom;

	public void goToFilesScreen(String driveName, String drivePath){

		// pasteFrom must be non-null before this method or onback runs. In copy or move mode,
		// device category folders cannot be paste targets, so a toast is shown and navigation
		// stops.
		if (pasteFrom.equalsIgnoreCase("copy")
				|| pasteFrom.equalsIgnoreCase("move")) {

			if (driveName.equals("Contacts")
					|| driveName.equals("Photos")
					|| driveName.equals("Videos")
					|| driveName.equals("Calendar")
					|| driveName.equals("Call Logs")
					|| driveName.equals("Other Files")
					|| driveName.equals("SMS")
					|| driveName.equals("Apps")
					|| driveName.equals("Music")
					) {
				Toast.makeText(
						context,
						getResources().getString(
						R.string.ERROR_PASTE_DEVICE_FOLDER)
						, Toast.LENGTH_SHORT).show();
				return;
			}
		}
		// Each "completed" entry whose id equals the target drive's device identifier starts its
		// own delete request, so duplicate ids start duplicate requests.
		ArrayList<String> listOfFb_id = Utility.getFb_idList_withstatus(getActivity().getApplicationContext(), "completed");
		String srcMobileDeviceid = Utility.getDeviceidentifier(driveName, DeviceList.getDeviceList(getActivity()));

		for (int x = 0; x < listOfFb_id.size(); x++) {

			if (srcMobileDeviceid.equalsIgnoreCase(listOfFb_id.get(x))) {
				DeleteFacebookBackupRequest facebookBackupRequest_etc_delete = new DeleteFacebookBackupRequest(
						getActivity().getApplicationContext());
				// On API 14 and later the thread pool lets the request run alongside other
				// AsyncTasks instead of waiting in the default serial queue.
				if (Build.VERSION.SDK_INT >= 14) {
					facebookBackupRequest_etc_delete
					.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR,
							srcMobileDeviceid);
				} else
					facebookBackupRequest_etc_delete
					.execute(srcMobileDeviceid);
			}
		}
		// The old listing is detached before any navigation, including the early activity launches
		// below.
		fileListAdapterNew.changeCursor(null);

		// In landscape with a detail pane, the pane is replaced by BrandingFragment and the
		// orientation lock is released.
		if(getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)

		{    						
			if(getActivity().getFragmentManager().findFragmentById(R.id.id_detailfragment)!=null)
			{

				isbackupAll = true;

				// The dialog is shown only if the welcome load has not finished and the dialog is
				// not already visible. newFragment must be non-null here.
				if (!isLoadingFinished_forwelcome) {
					if (!newFragment.isVisible()) {
						showDialog(1);
					}
					isfromWelcome = true;
				}

				BrandingFragment brandingFragment;


				brandingFragment = new BrandingFragment();

				getActivity().getSupportFragmentManager().beginTransaction()
				.replace(R.id.id_detailfragment, brandingFragment)
				.commit();


			}
			getActivity().setRequestedOrientation(
					ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

		}
		getActivity().invalidateOptionsMenu();
		
		countView.setVisibility(View.GONE);
		fileListAdapterNew.changeCursor(null);
		textMiddle.setText("Loading...");
		textMiddle.setVisibility(View.VISIBLE);
		titleProgressBar.setVisibility(View.VISIBLE);
		textNoFile.setVisibility(View.GONE);
		if (!driveName.equals("Contacts")
				&& !driveName.equals("Photos")
				&& !driveName.equals("Videos")
				&& !driveName.equals("Calendar")
				&& !driveName.equals("Call Logs")
				&& !driveName.equals("Other Files")
				&& !driveName.equals("SMS")
				&& !driveName.equals("Apps")
				&& !driveName.equals("Music")
				) {	
			isRootPhoneFolder = false;
			// When the target path has a device category segment, the text before the category
			// name is checked as the phone folder. The index comes from drivePath but is applied
			// to strSelectedDrivePath, which still holds the previous folder here. Example: if
			// both begin "/D/", "/D/Photos/x/" gives index 3 and prefix "/D/". Any exception
			// leaves isRootPhoneFolder false.
			if(drivePath.indexOf("/Photos/") != -1
					|| drivePath.indexOf("/Videos/") != -1
					|| drivePath.indexOf("/Apps/") != -1
					|| drivePath.indexOf("/Music/") != -1
					|| drivePath.indexOf("/Other Files/") != -1
					) {
				try{
					String phonefolderpath = "";
					if(drivePath.indexOf("/Photos/") != -1){
						phonefolderpath = strSelectedDrivePath.substring(0,
								drivePath.indexOf("Photos"));
					}
					else if(drivePath.indexOf("/Videos/") != -1){
						phonefolderpath = strSelectedDrivePath.substring(0,
								drivePath.indexOf("Videos"));
					}
					else if(drivePath.indexOf("/Apps/") != -1){
						phonefolderpath = strSelectedDrivePath.substring(0,
								drivePath.indexOf("Apps"));
					}
					else if(drivePath.indexOf("/Music/") != -1){
						phonefolderpath = strSelectedDrivePath.substring(0,
								drivePath.indexOf("Music"));
					}
					else if(drivePath.indexOf("/Other Files/") != -1){
						phonefolderpath = strSelectedDrivePath.substring(0,
								drivePath.indexOf("Other Files"));
					}
					// On a first call fileDb may still be null. The catch then sets
					// isRootPhoneFolder to false.
					isRootPhoneFolder = fileDb.isPhoneFolder(phonefolderpath);
				}
				catch(Exception ex){
					ex.printStackTrace();
					isRootPhoneFolder = false;
				}
			}

				// A new DbFileInfo replaces the previous one. Failures are swallowed, so
				// isPhoneFolder and isMyPhoneFolder keep their earlier values.
				try {
					fileDb = new DbFileInfo(getActivity().getApplicationContext());
					isPhoneFolder = fileDb.isPhoneFolder(drivePath);
					if(isPhoneFolder){
						isMyPhoneFolder = fileDb.isMyPhoneFolder(drivePath);

					}
					else
						isMyPhoneFolder=false;
				} catch (Exception ex) {

				} finally {
				}
			}
		else{
			try {

				fileDb = new DbFileInfo(getActivity().getApplicationContext());

				isRootPhoneFolder  =  fileDb.isPhoneFolder(strSelectedDrivePath);
				if(isRootPhoneFolder){
					isMyPhoneFolder = fileDb.isMyPhoneFolder(strSelectedDrivePath);
				}
			} catch (Exception ex) {
			}
			finally {
			}
		}
		// At a phone root, Contacts, Calendar, Call Logs and SMS open their own activities instead
		// of a file list. strSelectedDrivePath is not updated in these branches, so the list stays
		// on the current folder.
		if ((isRootPhoneFolder) && (driveName.equals("Contacts"))) {
			Intent mIntent = new Intent(getActivity(), ContactActivity.class);
			mIntent.putExtra("drivename", driveName);
			mIntent.putExtra("drivepath", drivePath);
			mIntent.putExtra("isrootphonefolder", isRootPhoneFolder);
			mIntent.putExtra("isrootmyphonefolder", isMyPhoneFolder);
			mIntent.putExtra("displaytype", "contact");
			startActivity(mIntent);
		}
		else if ((isRootPhoneFolder)&& driveName.equals("Calendar")) {
			Intent mIntent = new Intent(getActivity(), CalendarActivity.class);
			mIntent.putExtra("drivename", driveName);
			mIntent.putExtra("drivepath", drivePath);
			mIntent.putExtra("isrootphonefolder", isRootPhoneFolder);
			mIntent.putExtra("isrootmyphonefolder", isMyPhoneFolder);
			startActivity(mIntent);

		} 
		else if ((isRootPhoneFolder)&& driveName.equals("Call Logs")) {
			Intent mIntent = new Intent(getActivity(), CallLogActivity.class);
			mIntent.putExtra("drivename", driveName);
			mIntent.putExtra("drivepath", drivePath);
			mIntent.putExtra("isrootphonefolder", isRootPhoneFolder);
			mIntent.putExtra("isrootmyphonefolder", isMyPhoneFolder);
			startActivity(mIntent);

		} else if ((isRootPhoneFolder) && driveName.equals("SMS")) {
			Intent callintent = new Intent(getActivity(), MySMSActivity.class);
			callintent.putExtra("drivename", driveName);
			callintent.putExtra("drivepath", drivePath);
			callintent.putExtra("isrootphonefolder", isRootPhoneFolder);
			callintent.putExtra("isrootmyphonefolder", isMyPhoneFolder);
			startActivity(callintent);

		}
		else{
			// This repeats the category-prefix check, but only when the earlier lookup did not
			// already mark a phone root.
			if ((!isRootPhoneFolder) &&(drivePath.indexOf("/Photos/") != -1
					|| drivePath.indexOf("/Videos/") != -1
					|| drivePath.indexOf("/Apps/") != -1
					|| drivePath.indexOf("/Music/") != -1
					|| drivePath.indexOf("/Other Files/") != -1
					)) {
				try{
					String phonefolderpath = "";
					if(drivePath.indexOf("/Photos/") != -1){
						phonefolderpath = strSelectedDrivePath.substring(0,
								drivePath.indexOf("Photos"));
					}
					else if(drivePath.indexOf("/Videos/") != -1){
						phonefolderpath = strSelectedDrivePath.substring(0,
								drivePath.indexOf("Videos"));
					}
					else if(drivePath.indexOf("/Apps/") != -1){
						phonefolderpath = strSelectedDrivePath.substring(0,
								drivePath.indexOf("Apps"));
					}
					else if(drivePath.indexOf("/Music/") != -1){
						phonefolderpath = strSelectedDrivePath.substring(0,
								drivePath.indexOf("Music"));
					}
					else if(drivePath.indexOf("/Other Files/") != -1){
						phonefolderpath = strSelectedDrivePath.substring(0,
								drivePath.indexOf("Other Files"));
					}
					isRootPhoneFolder = fileDb.isPhoneFolder(phonefolderpath);
				}
				catch(Exception ex){
					ex.printStackTrace();
					isRootPhoneFolder = false;
				}
			}
			// Only the file-list branch moves the current folder and name to the target.
			this.strSelectedDrivePath = drivePath;
			this.strSelectedDriveName = driveName;
			
			// An empty or null path means root "/". An empty name shows as "IBackup".
			if ((strSelectedDrivePath == null)
					|| (strSelectedDrivePath.equalsIgnoreCase(""))) {
				strSelectedDrivePath = "/";				
			}
	
			if ((strSelectedDriveName == null)
					|| (strSelectedDriveName.equalsIgnoreCase(""))) {
				strSelectedDriveName = "IBackup";
			}
	
			// A trailing slash is stripped except on root: "/a/b/" becomes "/a/b".
			if (strSelectedDrivePath.length() > 1 && strSelectedDrivePath.endsWith("/")) {
				strSelectedDrivePath = strSelectedDrivePath.substring(0,
						strSelectedDrivePath.lastIndexOf("/"));				
			}
				
			if ((isPhoneFolder) && (isMyPhoneFolder)){
				if(isRootPhoneFolder){

					actionBar.setTitle(Utility.truncateText(Utility
							.truncateText(strSelectedDriveName)));
					if ((strSelectedDrivePath.equals("/"))
							|| strSelectedDrivePath.equals(""))
						filePathView.setVisibility(View.GONE);
					
					else {
						// After back, onback has already trimmed pathToDisplay, so nothing is
						// appended. fromBack is not cleared here, so later forward moves also skip
						// the append until it is reset elsewhere.
						if(!fromBack)
							pathToDisplay = pathToDisplay
								+ "/"
								+ Utility.truncateText(Utility
										.truncateText(strSelectedDriveName));
								filePathView.setVisibility(View.VISIBLE);
								filePathView.setText(pathToDisplay);
					}
				}
				else{
					actionBar.setTitle(Utility.truncateText(Utility
							.truncateText("My Device Backup")));
					if ((strSelectedDrivePath.equals("/"))
							|| strSelectedDrivePath.equals(""))
						filePathView.setVisibility(View.GONE);
					
					else {
						if(!fromBack)
							pathToDisplay = pathToDisplay
								+ "/"
								+ Utility.truncateText(Utility
										.truncateText("My Device Backup"));
								filePathView.setVisibility(View.VISIBLE);
								filePathView.setText(pathToDisplay);
					}
				}
			}
			else if((isPhoneFolder) && (!isMyPhoneFolder)){
				actionBar.setTitle(Utility
						.truncateText(Utility
								.getPhoneName(strSelectedDriveName, DeviceList.getDeviceList(getActivity()))));
				if ((strSelectedDrivePath.equals("/"))
						|| strSelectedDrivePath.equals(""))
					filePathView.setVisibility(View.GONE);
				else {
					if(!fromBack) 
						pathToDisplay = pathToDisplay
						+ "/"
						+ Utility.truncateText(Utility
								.getPhoneName(strSelectedDriveName, DeviceList.getDeviceList(getActivity())));
					
					filePathView.setVisibility(View.VISIBLE);
					filePathView.setText(pathToDisplay);
				}
			}
			else{
				if(pasteFrom.equalsIgnoreCase("copy"))
					actionBar.setTitle(R.string.copy_to);
				else if(pasteFrom.equalsIgnoreCase("move"))
					actionBar.setTitle(R.string.move_to);
				else
					actionBar.setTitle(Utility
							.truncateText(Utility
									.truncateText(strSelectedDriveName)));
				actionBar.setTitle(Utility
						.truncateText(Utility
								.truncateText(strSelectedDriveName)));
				if ((strSelectedDrivePath.equals("/"))
						|| strSelectedDrivePath.equals(""))
					filePathView.setVisibility(View.GONE);
	
				else {
					if(!fromBack)
						pathToDisplay = pathToDisplay
							+ "/"
							+ Utility.truncateText(Utility
									.truncateText(strSelectedDriveName));
							filePathView.setVisibility(View.VISIBLE);
							filePathView.setText(pathToDisplay);
				}
			}
	
			// isBackPressed is static, so it is shared by every instance and outlives the
			// fragment. Back navigation reloads with 0 and forward navigation with 1.
			if (isBackPressed) {
				refreshLoader("", 0);
			} else {
				refreshLoader("", 1);
			}

			getActivity().invalidateOptionsMenu();

		}
	}

	private String getSortString() {

    	 // "SORTA2Z" selects getDefaultSort. Any other stored value selects getLmdSort.
    	 String  sort_technique = Utility.getSortTechnique(getActivity().getApplicationContext());
    	 
    	 if (sort_technique.equalsIgnoreCase("SORTA2Z"))
    		 return getDefaultSort();
    	 else
    		 return getLmdSort();
     }

	/**
	 * This rebuilds the thumbnail list for the current folder. Each id is the MD5 of path,
	 * filename and last-modified date, so a changed date yields a new id.
	 */
	void getThumbDetails() {
		Cursor thumbCrs;
		FileInfo fi;
		String img = "";
		String updateDate = "";
		
		DbFileInfo filedb = new DbFileInfo(getActivity().getApplicationContext());
		thumbCrs = filedb.getThumbnail(strSelectedDrivePath);
		ArrayListContainer.setFilesWithThumb(null);
		if (thumbCrs != null && thumbCrs.getCount() > 0) {
			thumbCrs.moveToFirst();
			do {
				img = thumbCrs.getString(thumbCrs
						.getColumnIndex("filename"));
				updateDate = thumbCrs
						.getString(thumbCrs
								.getColumnIndex("lastmodifieddate"));
				String fileid = MD5.md5(strSelectedDrivePath + img + updateDate);
				fi = new FileInfo(img, strSelectedDrivePath, fileid,
						"0");
				ArrayListContainer.getFilesWithThumb().add(fi);
			} while (thumbCrs.moveToNext());
		}
		// If getThumbnail returned null, the NPE from close is caught and printed.
		try{
		thumbCrs.close();
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}	public void onback(int keyCode) {

		// Only the back key is handled. Other key codes are ignored.
		if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
			try{
				// The last segment of the displayed path is dropped: "/A/B" becomes "/A". If there
				// is no slash, the exception is swallowed and the text is kept.
				if (!strSelectedDrivePath.equals("/")) {
					pathToDisplay =	pathToDisplay.substring(0,
							pathToDisplay.lastIndexOf("/"));
				}
			}catch(Exception ex){

			}
			fromBack = true;
			isBackPressed = true;
			ismyphonefolder_selected = false;
			// A null isFromSearch means ordinary browsing. Any value means the screen was opened
			// from search.
			if (isFromSearch == null) {
				// In edit mode, back only ends the action mode and does not navigate.
				if (fileListAdapterNew.getMode() == Constants.EDIT_MODE)
				{
					if (oActionMode != null)
						oActionMode.finish();
				} else {
					if (strSelectedDrivePath.equalsIgnoreCase("/")) {
						if (oActionMode != null)
							oActionMode.finish();
						
						// At root during copy or move, the root is reloaded instead of closing the
						// screen.
						if (pasteFrom.equalsIgnoreCase("copy") || pasteFrom.equalsIgnoreCase("move")) {
							goToFilesScreen(strSelectedDriveName, strSelectedDrivePath);
							handleCasesAfterCopyOrMove();
						}
						else
							gotoHomeScreen();
					} else {
						// Parent folder: "/a/b" becomes "/a/b/", lastIndexOf("b") is 3, so the
						// path becomes "/a/". The name is then taken from "/a", giving "a". If the
						// name is not found, the path keeps its trailing slash.
						if (!strSelectedDrivePath.endsWith("/"))
							this.strSelectedDrivePath += "/";

						int index = strSelectedDrivePath
								.lastIndexOf(strSelectedDriveName);
						if (index != -1)
							this.strSelectedDrivePath = strSelectedDrivePath
									.substring(0, index);
						// Climbing out of a top-level folder gives "/" or an empty string. Both
						// become root with an empty name, which gogoToFilesScreen turns into
						// "IBackup".
						if ((strSelectedDrivePath.equalsIgnoreCase("/"))
								|| (strSelectedDrivePath.equalsIgnoreCase(""))) {
							strSelectedDrivePath = "/";
							strSelectedDriveName = "";
						} else {
							strSelectedDriveName = strSelectedDrivePath
									.substring(0,
											strSelectedDrivePath.lastIndexOf("/"));

							strSelectedDriveName = strSelectedDriveName
									.substring(
											strSelectedDriveName.lastIndexOf("/") + 1,
											strSelectedDriveName.length());

						}

						goToFilesScreen(strSelectedDriveName, strSelectedDrivePath);

					}
				}
			} else {
				// In search mode, back at the search root or at "/" closes the activity rather
				// than climbing further.
				if (strSelectedDrivePath.equalsIgnoreCase(strSearchRoot)) {
					IBackupApplication.isAppWentToBg = false;
					getActivity().finish();
				} else if (strSelectedDrivePath.equalsIgnoreCase("/")) {
					IBackupApplication.isAppWentToBg = false;
					getActivity().finish();
				} else {
					if (!strSelectedDrivePath.endsWith("/"))
						this.strSelectedDrivePath += "/";

					// Same parent step as for normal browsing: "/s/x/" with name "x" gives path
					// "/s/" and name "s".
					strSelectedDriveName = strSelectedDrivePath.substring(0,
							strSelectedDrivePath.lastIndexOf(strSelectedDriveName));
					strSelectedDrivePath = strSelectedDriveName;
					strSelectedDriveName = strSelectedDriveName.substring(0,
							strSelectedDriveName.lastIndexOf("/"));
					strSelectedDriveName = strSelectedDriveName.substring(
							strSelectedDriveName.lastIndexOf("/") + 1,
							strSelectedDriveName.length());
					goToFilesScreen(strSelectedDriveName, strSelectedDrivePath);

				}

			}

		}
	}
	private void gotoHomeScreen() {
		IBackupApplication.isAppWentToBg = false;
		getActivity().finish();
	}
}
