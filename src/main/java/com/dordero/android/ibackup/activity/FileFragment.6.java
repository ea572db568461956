package com.dordero.android.ibackup.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.util.Log;
import android.view.ActionMode;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Toast;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.dordero.android.ibackup.activity.database.DbFileInfo;
import com.dordero.android.ibackup.activity.interfaces.CommonShareInterface;
import com.dordero.android.ibackup.activity.twitter.TweetTask;
import com.dordero.android.ibackup.activity.twitter.TwitterAuthenticateTask;
import com.dordero.android.ibackup.activity.twitter.TwitterWebviewFragment;
import com.dordero.android.ibackup.activity.util.ArrayListContainer;
import com.dordero.android.ibackup.activity.util.Constants;
import com.dordero.android.ibackup.activity.util.CopyInterface;
import com.dordero.android.ibackup.activity.util.DownloadProcessInterface;
import com.dordero.android.ibackup.activity.util.ExportDialogFragment;
import com.dordero.android.ibackup.activity.util.FileInfo;
import com.dordero.android.ibackup.activity.util.FileListAdapter_new;
import com.dordero.android.ibackup.activity.util.GetTokenTask;
import com.dordero.android.ibackup.activity.util.MD5;
import com.dordero.android.ibackup.activity.util.MoveInterface;
import com.dordero.android.ibackup.activity.util.MultipleDeleteInterFace;
import com.dordero.android.ibackup.activity.util.RenameInterface;
import com.dordero.android.ibackup.activity.util.ShareSettingInterface;
import com.dordero.android.ibackup.activity.util.Utility;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public class FileFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
		LoaderManager.LoaderCallbacks<Cursor>,MultipleDeleteInterFace,CopyInterface,RenameInterface,CommonShareInterface,ExportDialogFragment.ExportInterface,TwitterAuthenticateTask.TwitterAuthenticateTaskInterface,TweetTask.TweetTaskInterface,TwitterWebviewFragment.TwitterCallBackInterface,ShareSettingInterface,MoveInterface,DownloadProcessInterface,PagerFragment.UpdateListAdapterInterface,GetTokenTask.GetTokenTaskInterface{
	
	private DialogFragment newFragment = null;
	private static Boolean isBackPressed = false;

	private DbFileInfo fileDb = null;
	
	public ResponseReceiverForUpdateFileAdapter updateFileAdapterReceiver;
	public ResponseReceiverForDownload  downloadReceiver;
	public FileListAdapter_new fileListAdapterNew;
	
	public String strSelectedDrivePath="";
	
	public ActionMode oActionMode;
	public Boolean isphonefolder_selected;
	private Boolean ismyphonefolder_selected;
	private Boolean is_only_files_selected;
	private LinearLayout restore_bottom_layout;
	private Button but_select_all;
	private int resfolderCount;
	public  boolean fromBack;
	private Boolean hasSmsPermissions;
	private Boolean hasCallLogsPermissions;
	private Boolean hasStoragePermissions;
	private Boolean hasCalendarPermissions;
	private Boolean hasContactPermissions;

	
	public ActionMode.Callback fileListingActionModeCallback;
	private Boolean hasAndroidPermissions;
	final HashMap<String, String> map;
	OnItemSelectedListener mListener;
	boolean callItemListClicked;
	String filename;
	String filetype;
	String lmd;
	String fileThumb;
	String fileVersion;
	CheckBox checkBox;
	HashMap<String, String> offline_menu_item;
	private BroadcastReceiver mProgressReciever;
	private BroadcastReceiver mSelectiveProgressReciever;
	private BroadcastReceiver mProgressRecieverSync;
	Activity act;
	
	/**
	 * Handles a row tap. In non-edit mode it opens a folder (filetype "0") when online or hands a
	 * file to the listener; in edit mode it toggles the row's selection and updates the counters
	 * and flags.
	 */
	public void callItemListClicking(String filenames,String filetypes,String lmds,String fileThumbs,String fileVersions,CheckBox checkBoxs){
		
		filename=filenames;
		filetype=filetypes;
		lmd=lmds;
		fileThumb=fileThumbs;
		fileVersion=fileVersions;
		checkBox=checkBoxs;
		// A fresh map per call, hiding the field of the same name, so each entry put into
		// checkBoxMap keeps its own values.
		HashMap<String, String> map = new HashMap<>();
		callItemListClicked=true;
		
		// Joins path and name with one slash: "/Docs" or "/Docs/" plus "a.txt" both give
		// "/Docs/a.txt".
		String fName = strSelectedDrivePath.endsWith("/")?strSelectedDrivePath+ filename : strSelectedDrivePath + "/" + filename;
		SharedPreferences pref = getActivity().getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
		Boolean isbackup = pref.getBoolean("isbackup", false);
		isBackPressed = false;

		if(fileListAdapterNew.getMode()==Constants.NON_EDIT_MODE){
			if(filetype.equals("0")){
				fromBack=false;
				// isbackup defaults to false when unset. Only a phone folder outside backup mode
				// first clears the detail pane; every branch opens the folder only when online.
				if(!isbackup){
					fileDb = new DbFileInfo(getActivity().getApplicationContext());
					Boolean isPhoneFolder = fileDb.isMyPhoneFolder(fName);
					if(isPhoneFolder){
						if(getActivity().getFragmentManager().findFragmentById((int)R.id.id_detailfragment)!=null){
							Fragment blankFrag = new BrandingFragment();
							getFragmentManager().beginTransaction().replace(R.id.id_detailfragment, blankFrag).commit(); 
						}

						if (Utility.isOnline(getActivity().getApplicationContext())) {
							goToFilesScreen(filename,fName);
						}else{
							Toast.makeText(getActivity().getApplicationContext(), "No Internet Connection", Toast.LENGTH_SHORT).show();
						}

					}else{
						if (Utility.isOnline(getActivity().getApplicationContext())) {
							goToFilesScreen(filename,fName);
						}else{
							Toast.makeText(getActivity().getApplicationContext(), "No Internet Connection", Toast.LENGTH_SHORT).show();
						}

					}
				}else{
					if (Utility.isOnline(getActivity().getApplicationContext())) {
						goToFilesScreen(filename,fName);
					}else{
						Toast.makeText(getActivity().getApplicationContext(), "No Internet Connection", Toast.LENGTH_SHORT).show();
					}
				}
				
			}else{
				
				// With no dot in the name, lastIndexOf is -1, so ext is the whole name.
				String ext=filename.substring(filename.lastIndexOf(".") + 1);
				MimeTypeMap mime = MimeTypeMap.getSingleton();
				mime.getMimeTypeFromExtension(ext);
				ArrayList<FileInfo> files = ArrayListContainer.getFilesWithThumb();
				String mkey=strSelectedDrivePath;
				mkey+=filename;
				mkey+=lmd;

				// The id is the MD5 of path, name and lmd joined without separators, e.g. "/Docs/"
				// + "a.txt" + lmd. The lookup below depends on FileInfo equality against the
				// thumbnail list.
				String id = MD5.md5(mkey);
				FileInfo fTmp = new FileInfo(filename,strSelectedDrivePath,id,"0");
				// indexOf gives -1 when no entry matches; the listener receives that value
				// unchanged.
				int s = files.indexOf(fTmp);
				mListener.onItemSelected(s, filename,fName,lmd,strSelectedDrivePath);

			}

		}else{
			// Reset on every edit-mode tap; ismyphonefolder_selected is not reset here and keeps
			// its last value.
			isphonefolder_selected=false;
			if(fileListAdapterNew.checkBoxMap.containsKey(fName)){//clearing.//
				try{
					fileDb = new DbFileInfo(getActivity().getApplicationContext());
					Boolean isPhoneFolder = fileDb.isPhoneFolder(fName);
					if(isPhoneFolder){
						Boolean isMyPhoneFolder = fileDb.isMyPhoneFolder(fName);
						if(isMyPhoneFolder){
							ismyphonefolder_selected=false;
						}
						isphonefolder_selected=true;
					}else{
						
						// A child of a phone folder counts as a phone folder only when its path
						// ends with one of these category names.
						Boolean isPhoneFolder1 = fileDb.isPhoneFolder(strSelectedDrivePath);
						if(isPhoneFolder1){

							if(fName.endsWith( "Contacts" ) || 
									fName.endsWith( "Photos" )  ||
									fName.endsWith( "Videos" )  ||
									fName.endsWith( "Calendar" )  ||
									fName.endsWith( "Call Logs" )  ||
									fName.endsWith( "Other Files" )  ||
									fName.endsWith( "SMS" )  ||
									fName.endsWith( "Apps" )  ||
									fName.endsWith( "Music" ) )
							{
								isphonefolder_selected=true;
								ismyphonefolder_selected=true;
							}
						}

					}
				}catch (Exception e) {
				}

				checkBox.setChecked(false);
				// Removal takes the phone-folder flag worked out just above, so that lookup must
				// run first.
				fileListAdapterNew.checkBoxMap.remove(fName,isphonefolder_selected);
				but_select_all.setText(R.string.restore_select_all);

				// The folder count never drops below zero.
				if(resfolderCount!=0){
					resfolderCount--;
				}
				offline_menu_item.remove(filename);
				// offline_menu_item marks folders "false" and files "true", so this is true when
				// no selected folder remains, including when nothing is selected.
				is_only_files_selected = !offline_menu_item.containsValue("false");

			}else{

				// false when the permission needed for the selected phone folder is missing
				Boolean isphone=true;

				// Runtime permissions are checked only from API 23 (M); on older versions they are
				// granted at install, so selection always proceeds.
				try{
					fileDb = new DbFileInfo(getActivity().getApplicationContext());
					Boolean isPhoneFolder = fileDb.isPhoneFolder(fName);
					if(isPhoneFolder){
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
							if (hasAndroidPermissions()) {
								Boolean isMyPhoneFolder = fileDb.isMyPhoneFolder(fName);
								if(isMyPhoneFolder){
									ismyphonefolder_selected=true;
								}
								isphonefolder_selected=true;

							}else {
								isphone=false;
							}
						}else{
							Boolean isMyPhoneFolder = fileDb.isMyPhoneFolder(fName);
							if(isMyPhoneFolder){
								ismyphonefolder_selected=true;
							}
							isphonefolder_selected=true;
						}

					}else{

						// Each category below needs its own permission: contacts, calendar, call
						// logs, SMS, or storage for the media and file folders.
						Boolean isPhoneFolder1 = fileDb.isPhoneFolder(strSelectedDrivePath);

						if(isPhoneFolder1){
							if(fName.endsWith( "Contacts" ))
							{
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
									if (hasContactPermissions()) {
										isphonefolder_selected=true;
										ismyphonefolder_selected=true;
									}else{
										isphone=false;
									}
								}else{
									ismyphonefolder_selected=true;
									isphonefolder_selected=true;
								}

							}else if(fName.endsWith( "Calendar" )){

								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
									if (hasCalendarPermissions()) {
										isphonefolder_selected=true;
										ismyphonefolder_selected=true;
									}else{
										isphone=false;
									}
								}else{
									ismyphonefolder_selected=true;
									isphonefolder_selected=true;
								}

							}else if(fName.endsWith( "Call Logs" )){
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
									if (hasCallLogsPermissions()) {
										isphonefolder_selected=true;
										ismyphonefolder_selected=true;
									}else{
										isphone=false;
									}
								}else{
									ismyphonefolder_selected=true;
									isphonefolder_selected=true;
								}

							}else if(fName.endsWith( "SMS" )){
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
									if (hasSmsPermissions()) {
										isphonefolder_selected=true;
										ismyphonefolder_selected=true;
									}else{
										isphone=false;
									}
								}else{
									ismyphonefolder_selected=true;
									isphonefolder_selected=true;
								}

							} else if(fName.endsWith( "Photos" ) || 
									fName.endsWith( "Videos" )  ||
									fName.endsWith( "Other Files" )  ||
									fName.endsWith( "Apps" )  ||
									fName.endsWith( "Music" ) )
							{
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
									if (hasStoragePermissions()) {
										isphonefolder_selected=true;
										ismyphonefolder_selected=true;
									}else{
										isphone=false;
									}

								}else{
									ismyphonefolder_selected=true;
									isphonefolder_selected=true;
								}
							}
						}
					}
				}catch (Exception e) {
					// A failed lookup still lets the item be selected, with the flags as set so
					// far.
					isphone=true;
				}


				// Without the needed permission nothing is added and the checkbox stays unchecked,
				// but the select-all text and the action mode are still refreshed.
				if(isphone) {
					if (filetype.equals("0")) {
						Log.e("filefragment 3", "filetype  = folder");
						map.put("filetype", "folder");
						map.put("filethumb", fileThumb);
						map.put("filename", filename);
						map.put("fileversion", fileVersion);

						fileListAdapterNew.checkBoxMap.put(fName, map, isphonefolder_selected);
						resfolderCount++;
						offline_menu_item.put(filename, "false");

						// Selecting any folder means the selection is no longer files only.
						if (is_only_files_selected)
							is_only_files_selected = false;

					} else {
						map.put("filetype", "file");
						map.put("filethumb", fileThumb);
						map.put("filename", filename);
						map.put("fileversion", fileVersion);

						fileListAdapterNew.checkBoxMap.put(fName, map, isphonefolder_selected);
						offline_menu_item.put(filename, "true");

					}

					checkBox.setChecked(true);
				}

				// When every row is selected, the button offers deselect-all instead.
				if(fileListAdapterNew.getItemCount()== fileListAdapterNew.checkBoxMap.size()){
					but_select_all.setText(R.string.restore_deselect_all);
				}
			}

			// oActionMode is set by getEditMode; the menu is rebuilt after every toggle to reflect
			// the new selection.
			oActionMode.invalidate();

		}
	}

	/**
	 * Selections are cleared before the action mode starts; the bottom bar stays hidden at the
	 * root "/".
	 */
	public void getEditMode() {
		but_select_all.setText(R.string.restore_select_all);

		if(!strSelectedDrivePath.equals("/"))
			restore_bottom_layout.setVisibility(View.VISIBLE);
		else
			restore_bottom_layout.setVisibility(View.GONE);
		fileListAdapterNew.setMode(Constants.EDIT_MODE);
		fileListAdapterNew.checkBoxMap.clear();
		fileListAdapterNew.notifyDataSetChanged();
		oActionMode=getActivity().startActionMode(fileListingActionModeCallback);
		
	}

	/**
	 * Dismisses the dialog tagged "dialog" unless its id is 22; any exception is ignored.
	 */
	public void removeDialog() {
		try{
			DialogFragment d = (DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("dialog");
			if(d!=null&&d.getId()!=22){
				d.dismiss();
			}
		}catch(Exception e){}
	}

	public void showDialog(int id) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag(String.valueOf(id));
		if (prev != null) {
			ft.detach(prev);
		}
		newFragment = new MyDialogfileFragment(this, id);
		try
		{
			// Shows only while the activity isn't finishing and this fragment isn't being removed;
			// failures are printed, not thrown.
			if (!act.isFinishing()&&!this.isRemoving()&& !newFragment.isVisible())
			{
				newFragment.show(ft, "dialog");  
				// Dialog 5 cannot be dismissed by back or an outside touch.
				if(id==5){
					newFragment.setCancelable(false);
					
				}
			}
			
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	public void showUpgradeDialog(int id) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag(String.valueOf(id));
		if (prev != null) {
			ft.detach(prev);
		}
		newFragment = new MyDialogfileFragment(this, id);

		// Shown under the "upgrade" tag, which removeUpgradeDialog looks up.
		newFragment.show(ft, "upgrade");
	}

	public void removeUpgradeDialog() {
		try{
			DialogFragment d = (DialogFragment) getFragmentManager().findFragmentByTag("upgrade");
			if(d!=null){
				d.dismiss();
			}
		}catch(Exception e){}
	}

	void showDialog_forautoUpload(int id) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag(String.valueOf(id));
		if (prev != null) {
			ft.detach(prev);
		}
		newFragment = new MyDialogfileFragment(this, id);
		// Shown under the "auto" tag, separate from "dialog" and "upgrade".
		newFragment.show(ft, "auto");
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		doUnbindService();

		// Each receiver must be unregistered through the manager it was registered with:
		// LocalBroadcastManager for the download and progress receivers, the activity for
		// updateFileAdapterReceiver.
		LocalBroadcastManager.getInstance(act.getApplicationContext()).unregisterReceiver(downloadReceiver);
		getActivity().unregisterReceiver(updateFileAdapterReceiver);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mSelectiveProgressReciever);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mProgressReciever);
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mProgressRecieverSync);
	}

	/**
	 * Returns the "Name" of the first device entry holding the value "/"+driveid+"/", URL-decoded;
	 * e.g. driveid "abc" matches "/abc/". With no match it returns the decoded driveid.
	 */
	String getDriveNameFromDeviceList(String driveid)
	{
		String drive_name = null;	
		ArrayList<Hashtable<String, String>> al_arrInventory;

		al_arrInventory = DeviceList.getDeviceList(getActivity());
		if (null != al_arrInventory && al_arrInventory.size() > 0)
		{
			for(Hashtable<String, String> hash : al_arrInventory)
			{
				if(hash.containsValue("/"+driveid+"/"))
				{
					drive_name=hash.get("Name");
					break;
				}
			}
		}
		if(null != drive_name){
			try {
				// URL decoding turns "+" and "%20" into spaces.
				drive_name = URLDecoder.decode(drive_name,"UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			return drive_name;
		}else{
			// In this fallback any decoding error is printed and the undecoded id returned.
			try {
				driveid = URLDecoder.decode(driveid,"UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}catch (Exception e){
				e.printStackTrace();
			}
			return driveid;
		}


	}
	
}
