package com.dordero.android.ibackup.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import android.view.ActionMode;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.dordero.android.ibackup.activity.database.DbFileInfo;
import com.dordero.android.ibackup.activity.interfaces.CommonShareInterface;
import com.dordero.android.ibackup.activity.twitter.TweetTask;
import com.dordero.android.ibackup.activity.twitter.TwitterAuthenticateTask;
import com.dordero.android.ibackup.activity.twitter.TwitterWebviewFragment;
import com.dordero.android.ibackup.activity.util.Constants;
import com.dordero.android.ibackup.activity.util.CopyInterface;
import com.dordero.android.ibackup.activity.util.DownloadProcessInterface;
import com.dordero.android.ibackup.activity.util.ExportDialogFragment;
import com.dordero.android.ibackup.activity.util.FileListAdapter_new;
import com.dordero.android.ibackup.activity.util.GetTokenTask;
import com.dordero.android.ibackup.activity.util.MoveInterface;
import com.dordero.android.ibackup.activity.util.MultipleDeleteInterFace;
import com.dordero.android.ibackup.activity.util.RenameInterface;
import com.dordero.android.ibackup.activity.util.ShareSettingInterface;
import com.dordero.android.ibackup.activity.util.Utility;
import com.dordero.android.ibackup.activity.workmanager.UtilityWorkManager;
import java.util.ArrayList;
import java.util.HashMap;

public class FileFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,LoaderManager.LoaderCallbacks<Cursor>,
		MultipleDeleteInterFace,CopyInterface,RenameInterface,CommonShareInterface,ExportDialogFragment.ExportInterface,
		TwitterAuthenticateTask.TwitterAuthenticateTaskInterface,TweetTask.TweetTaskInterface,TwitterWebviewFragment.TwitterCallBackInterface,
		ShareSettingInterface,MoveInterface,DownloadProcessInterface,PagerFragment.UpdateListAdapterInterface,GetTokenTask.GetTokenTaskInterface{

	public RecyclerView recyclerView = null;
	private DbFileInfo fileDb = null;
	public String strSelectedDrivePath = "";
	Context context;
	String pasteFrom;

	private Dialog dialogForOpenSettings;
	private TextView textDialogSettings;
	private SwipeRefreshLayout swipeView;
	LinearLayoutManager mLayoutManager;
	final HashMap<String, String> map;
	Activity act;

	public ActionMode oActionMode;
	public Boolean isphonefolder_selected;
	private Boolean ismyphonefolder_selected;
	private Boolean is_only_files_selected;
	public LinearLayout cancel_restore_bottom_layout;

	private Button but_select_all;
	private int resfolderCount;

	public FileListAdapter_new fileListAdapterNew;

	/**
	 * Marks every row of the cursor as selected in the adapter, then refreshes the select-all
	 * label and the action mode. A null or empty cursor skips the loop, but the label update and
	 * notifyDataSetChanged still run, so fileListAdapterNew and but_select_all must already be
	 * set.
	 */
	private void callSelectAll(Cursor data, HashMap<Integer, String> arrfoldernames) {

		if (data != null && data.getCount() > 0) {

			data.moveToFirst();
			do {

				String strFileName  = data.getString(data.getColumnIndex("filename"));
				String strFileType  = data.getString(data.getColumnIndex("filetype"));
				String lastModifiedDate  = data.getString(data.getColumnIndex("lastmodifieddate"));

				String strHasThumb  = data.getString(data.getColumnIndex("hasthumbnail"));
				String fileVersion  = data.getString(data.getColumnIndex("version"));

				// Joins the drive path and file name with exactly one slash: "/Dev" or "/Dev/"
				// plus "a.txt" both give "/Dev/a.txt".
				String fullpath="";
				if (strSelectedDrivePath.endsWith("/"))
					fullpath = strSelectedDrivePath + strFileName;
				else
					fullpath = strSelectedDrivePath + "/" +strFileName;

				// Phone folders are only selectable for the categories present in arrfoldernames
				isphonefolder_selected=false;
				// findViewById returns only the first matching descendant, so at most one visible
				// checkbox is ticked here; the rest follow from notifyDataSetChanged at the end.
				CheckBox chkBox = (CheckBox)recyclerView.findViewById(R.id.id_checkBox);
				// Any exception from the database lookup is swallowed, so that row is handled as
				// an ordinary item with isphonefolder_selected still false.
				try {

					fileDb = new DbFileInfo(getActivity().getApplicationContext());
					if (fileDb.isPhoneFolder(fullpath)) {
						if(fileDb.isMyPhoneFolder(fullpath)){
							ismyphonefolder_selected=true;
						}
						isphonefolder_selected=true;
					}
					else if (fileDb.isPhoneFolder(strSelectedDrivePath)) {

						if (fullpath.endsWith("Contacts")) {
							ismyphonefolder_selected=true;
							isphonefolder_selected=true;
						}
						else if(fullpath.endsWith("Calendar")){
							ismyphonefolder_selected=true;
							isphonefolder_selected=true;
						}
						else if(fullpath.endsWith("Call Logs")){
							ismyphonefolder_selected=true;
							isphonefolder_selected=true;
						}
						else if(fullpath.endsWith("SMS")){
							ismyphonefolder_selected=true;
							isphonefolder_selected=true;
						}
						else if(fullpath.endsWith("Photos") || fullpath.endsWith("Videos") || fullpath.endsWith("Other Files") || fullpath.endsWith("Apps") ||fullpath.endsWith("Music")){
							ismyphonefolder_selected=true;
							isphonefolder_selected=true;
						}
					}


				} catch (Exception e) {

				}

				// Filetype "0" marks a folder; any other value is handled as a file.
				if(strFileType.equals("0"))
				{
					Log.e("filefragment 4", "filetype  = folder");
					map.put("filetype","folder");
					map.put("filethumb",strHasThumb);
					map.put("filename",strFileName);
					map.put("fileversion", fileVersion);
					// A phone folder is added only when its category key is present in
					// arrfoldernames: 0 Contacts, 1 Calendar, 2 SMS, 3 Call Logs, 4 Photos, 5
					// Videos, 6 Music, 7 Other Files. A phone folder with any other name is never
					// added.
					if(isphonefolder_selected){

						if(strFileName.equals("Contacts") && arrfoldernames.containsKey(0))
							fileListAdapterNew.checkBoxMap.put(fullpath, map,isphonefolder_selected);
						else if(strFileName.equals("Photos") && arrfoldernames.containsKey(4))
							fileListAdapterNew.checkBoxMap.put(fullpath, map,isphonefolder_selected);
						else if(strFileName.equals("Videos") && arrfoldernames.containsKey(5))
							fileListAdapterNew.checkBoxMap.put(fullpath, map,isphonefolder_selected);
						else if(strFileName.equals("Calendar") && arrfoldernames.containsKey(1))
							fileListAdapterNew.checkBoxMap.put(fullpath, map,isphonefolder_selected);
						else if(strFileName.equals("Call Logs") && arrfoldernames.containsKey(3))
							fileListAdapterNew.checkBoxMap.put(fullpath, map,isphonefolder_selected);
						else if(strFileName.equals("Other Files") && arrfoldernames.containsKey(7))
							fileListAdapterNew.checkBoxMap.put(fullpath, map,isphonefolder_selected);
						else if(strFileName.equals("SMS") && arrfoldernames.containsKey(2))
							fileListAdapterNew.checkBoxMap.put(fullpath, map,isphonefolder_selected);
						else if(strFileName.equals("Music") && arrfoldernames.containsKey(6))
							fileListAdapterNew.checkBoxMap.put(fullpath, map,isphonefolder_selected);
					}
					else
						fileListAdapterNew.checkBoxMap.put(fullpath, map,isphonefolder_selected);

					// Counts every folder row, including phone folders that were not added to the
					// selection.
					resfolderCount++;

					// One folder in the selection is enough to clear the files-only flag.
					if(is_only_files_selected)
						is_only_files_selected=false;
				}
				else{
					map.put("filetype","file");
					map.put("filethumb",strHasThumb);
					map.put("filename",strFileName);
					map.put("fileversion", fileVersion);
					fileListAdapterNew.checkBoxMap.put(fullpath, map,isphonefolder_selected);
				}

				if(chkBox!=null && fileListAdapterNew.getMode() == Constants.EDIT_MODE)
					chkBox.setChecked(true);
			} while (data.moveToNext());
		}

		// The label switches to deselect only when every adapter item is in checkBoxMap, so a
		// skipped phone folder leaves it on select all.
		if(fileListAdapterNew.getItemCount() ==  fileListAdapterNew.checkBoxMap.size())
			but_select_all.setText(R.string.restore_deselect_all);
		else
			but_select_all.setText(R.string.restore_select_all);


		//updating All Selected File Count Text
		if(oActionMode != null)
			oActionMode.invalidate();
		// notify the adapter to view the check box selection
	    fileListAdapterNew.notifyDataSetChanged();
	}


	/**
	 * Builds one readable group name per permanently denied permission group, so a read and a
	 * write permission of the same group appear only once. An empty list shows nothing.
	 */
	private void showNeverAskAgainDialogForSelectAll(ArrayList<String> neverAskForSelectAll) {

		//Human Readable Format For Permissions
		ArrayList<String> alreadyconsumed=new ArrayList<>();
		if(neverAskForSelectAll.size()>0){
			if(neverAskForSelectAll.contains(Manifest.permission.READ_PHONE_STATE) && !alreadyconsumed.contains("Phone"))
			{
				alreadyconsumed.add("Phone");
			}
			if(neverAskForSelectAll.contains(Manifest.permission.READ_SMS)&& !alreadyconsumed.contains("Sms"))
			{
				alreadyconsumed.add("Sms");
			}
			if(neverAskForSelectAll.contains(Manifest.permission.READ_CALENDAR)||neverAskForSelectAll.contains(Manifest.permission.WRITE_CALENDAR)){

				if(!alreadyconsumed.contains("Calendar"))
					alreadyconsumed.add("Calendar");
			}
			if(neverAskForSelectAll.contains(Manifest.permission.READ_EXTERNAL_STORAGE) || neverAskForSelectAll.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)){

				if(!alreadyconsumed.contains("Storage"))
					alreadyconsumed.add("Storage");
			}

			if(neverAskForSelectAll.contains(Manifest.permission.READ_CONTACTS) || neverAskForSelectAll.contains(Manifest.permission.WRITE_CONTACTS)){

				if(!alreadyconsumed.contains("Contact"))
					alreadyconsumed.add("Contact");
			}

			// Strips the list brackets, e.g. "[Phone, Sms]" becomes "Phone, Sms".
			String permissionList = alreadyconsumed.toString().replace("[","").replace("]","");

			textDialogSettings.setText(getResources().getString(R.string.permission_deny_rationale)+" "+permissionList);

			Button button = (Button) dialogForOpenSettings.findViewById(R.id.button);
			button.setText(getResources().getString(R.string.open_settings));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog is dismissed before the app settings screen is opened.
					dialogForOpenSettings.dismiss();
					Utility.startInstalledAppDetailsActivity(act);
				}
			});

			dialogForOpenSettings.show();

		}


	}


	/**
	 * result is written on the background thread and is meant to be read through getResult from
	 * onQuotaTaskCompleted, which runs after doInBackground has finished.
	 */
	private class GetQuotaTask extends AsyncTask<Void, Void, Void> {

		private String result="";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... Void) {
			result=getAccQuota();
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {

			super.onPostExecute(aVoid);
			onQuotaTaskCompleted();
		}

		public String getResult(){
			return result;
		}
	}


	class ScrollListenerForRecyclerView extends
			RecyclerView.OnScrollListener {

		public ScrollListenerForRecyclerView() {
		}

		@Override
		public void onScrollStateChanged (RecyclerView recyclerView, int newState){
			super.onScrollStateChanged(recyclerView, newState);

		}


		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			super.onScrolled(recyclerView, dx, dy);

			// While pasting a copy or move, pull-to-refresh stays off no matter where the list is
			// scrolled; pasteFrom must not be null here.
			if(pasteFrom.equalsIgnoreCase("copy")||pasteFrom.equalsIgnoreCase("move"))
			{
				swipeView.setEnabled(false);
			}
			else if (swipeView != null && recyclerView!=null && mLayoutManager!=null && !UtilityWorkManager.isUploadingFromGallery(context.getApplicationContext())){

				// pull-to-refresh only when the list is scrolled to the very top
				boolean scrollEnabled = false;
				if (!swipeView.isRefreshing() && mLayoutManager.findFirstVisibleItemPosition() == 0 && !UtilityWorkManager.isUploadingFromGallery(context.getApplicationContext())) {

					final View topChild = recyclerView.getChildAt(0);
					// An empty list, with no top child, also counts as scrolled to the top.
					scrollEnabled = topChild == null || topChild.getTop() == 0;
				}
				// While an action mode is open, the refresh control keeps its current enabled
				// state.
				if(oActionMode==null)
				swipeView.setEnabled(scrollEnabled);
			}
		}


	}


    private class DownloadPrivateXMLTask extends AsyncTask<String, Void, Void> {
    	private String strResult;
    	/**
    	 * setActivity must be called before execute, because onPreExecute uses activity without a
    	 * null check.
    	 */
    	FileFragment activity = null;
    	@Override
		protected void onPreExecute() {

			super.onPreExecute();
			activity.showDialog(1);

		}

		@Override
		protected Void doInBackground(String... params) {
			strResult = getPrivateXMLFromServer();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (activity != null) {
				activity.onPrivateXMLTaskCompleted();
			}
		}

		public String getResult(){
			return strResult;
		}

    	public void setActivity(FileFragment activity){
    		this.activity = activity;
    	}
    }
	
	public class ResponseReceiverForDownload extends BroadcastReceiver {
		
		@Override
	    public void onReceive(Context context, Intent intent) 
	    {
			try {
				// The cancel bar is visible only while the count returned for "0" is above zero;
				// if that call throws, the visibility stays as it was.
				if(Utility.getAllFilesForDownload_count(act,"0")>0)
				{
				   cancel_restore_bottom_layout.setVisibility(View.VISIBLE);
				}
				else
					cancel_restore_bottom_layout.setVisibility(View.GONE);
				
			} catch (Exception e) {
				e.printStackTrace();
			}	   
		}
	}

	public class ResponseReceiverForOffline extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent)
		{

			fileListAdapterNew.notifyDataSetChanged();
		}
	}

	public class ResponseReceiverForUpdateFileAdapter extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent)
		{
			fileListAdapterNew.notifyDataSetChanged();
		}
	}



	/**
	 * Orders the current device first, then other devices, then by filetype ascending so folders
	 * ("0") come before files, then started uploads, then new uploads, then the rest, and finally
	 * by name ignoring case.
	 */
	private String getDefaultSort(){

		return "fileinfo.iscurrentdevice DESC ,fileinfo.isdevice DESC ,fileinfo.filetype ,case when fileinfo.uploadstatus='started' then 2 when fileinfo.uploadstatus='new' then 1 else 0 end DESC,fileinfo.filename COLLATE NOCASE";
	}

	/**
	 * Same tiers as the default sort, but the newest modification date comes first within each
	 * tier.
	 */
	private String getLmdSort(){

		return "fileinfo.iscurrentdevice DESC ,fileinfo.isdevice DESC ,fileinfo.filetype ,case when fileinfo.uploadstatus='started' then 2 when fileinfo.uploadstatus='new' then 1 else 0 end DESC,fileinfo.lastmodifieddate DESC";
	}



	/**
	 * Has no upload-status tier; items are ordered by newest save date after the device and
	 * filetype keys.
	 */
	private String getSaveDateSort(){

		return "fileinfo.iscurrentdevice DESC ,fileinfo.isdevice DESC ,fileinfo.filetype ,fileinfo.savedate DESC";

	}

	void doBindService() {
	}

	
	public String getQuery(String strSortByCol){

        // The LEFT JOIN keeps files that have no download row; for those, downloadfilestatus is
        // null.
        return	"SELECT fileinfo._id,downloadinfo.downloadfilestatus,fileinfo.filename,fileinfo.contentlength,fileinfo.lastmodifieddate,fileinfo.savedate,fileinfo.filetype,fileinfo.hasthumbnail,fileinfo.version,fileinfo.referencefolder,fileinfo.devicetype,fileinfo.version,fileinfo.isdevice,fileinfo.isshortcut,fileinfo.uploadstatus,fileinfo.filesrcpath FROM fileinfo LEFT JOIN downloadinfo ON downloadinfo.referencefolder = fileinfo.referencefolder AND downloadinfo.filename = fileinfo.filename";
	}


	@Override
	public void onDownloadProcessStarted(){

		
	}


	public interface OnItemSelectedListener {
		void onItemSelected(int textLen, String width, String height, String formatValue,String title);
		void removePager1();
		void updatePagerFragment(int moveType, String bitmap);
		void updatePagerFragment(int moveType, String bitmap,String name);
	}

	public interface OnOtherFileSelectedListener {
		void onOtherFileSelected(String textLen, String width, String height);
	}
	
	
	}
