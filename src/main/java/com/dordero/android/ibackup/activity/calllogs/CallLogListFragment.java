/*
 * Shows the call-log entries of a backup, whether this phone's current backup, an older version,
 * another device's backup or a shared listing, and restores the checked ones. When its view is
 * created it reads its arguments and saved preferences, registers an upload receiver, and runs
 * either FileExistTask, which asks the server whether calllogs.xml exists and then chains
 * DisplayCalllogTask, or DisplayCalllogTask directly when a version is already known.
 * DisplayCalllogTask downloads or reuses calllogs.xml, parses it into calllogList, and
 * getcalllogList turns those entries into rows for OrderAdapter, which a name filter narrows. A
 * long press opens an action mode whose checks are keyed by row id, and restore runs through a SIM
 * check, runtime permissions, an options dialog and finally CallLogRestoreTask. The connection
 * helpers leave the RESTORE_STATUS response header in strRestoreStatus, and the download methods
 * read it straight after each call.
 */
package com.dordero.android.ibackup.activity.calllogs;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.phone.FileFolderDetailsTask;
import com.dordero.android.ibackup.activity.util.ClearableEditText;
import app.backup.AccountLoginHelper;
import com.dordero.android.ibackup.activity.util.Utility;
import app.backup.XmlResponseHandler;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

/**
 * Implements three callbacks: cancelling the restore progress dialog cancels the restore task, a
 * finished restore shows a toast, and a finished file-details lookup supplies the backup time.
 */
public class CallLogListFragment extends Fragment implements DialogInterface.OnCancelListener, CallLogRestoreTask.RestoreListener, FileFolderDetailsTask.FileFolderDetailsTaskInterface {
	/**
	 * Receives the selected entry on a plain row click outside action mode; row clicks do nothing
	 * more than highlight while this is null.
	 */
	OnCallLogListItemSelectedListener _act;
	/**
	 * Host activity captured in onAttach; the settings dialog and the server-address refresh both
	 * need it, so onAttach must run before onCreateView.
	 */
	Activity	 		act;
	ViewGroup bottomBar;
	private 	View 	currentSelectedView;
	private 	TextView 	textDialogSettings;
	/**
	 * External storage root, read again before each local calllogs path is built.
	 */
	private File 	      		root        					=	null;
	/**
	 * Drive name from the arguments; the shared listing joins it after the drive path to form the
	 * server folder.
	 */
	private String        		strSelectedDriveName            =       "";
	/**
	 * Server folder of the backup; when the argument is empty it falls back to the saved "path"
	 * preference in onCreateView.
	 */
	private String 		strSelectedDrivePath           	=       "";
	/**
	 * Last-modified time of the backup; null means getLMDforPath still has to look it up or
	 * showBackupTime falls back to the stored time.
	 */
	private String backup_time = null;
    /**
     * Together with an empty strversion, selects this phone's own cache folder and the
     * "backupTimeCalllog" preference instead of the other-device ones.
     */
    private boolean isMyPhone=false;
    private String encValue="";
    /**
     * Backup version; an empty string means none was chosen, and the fetch methods turn "latest"
     * into an empty string before use.
     */
    private String strversion= "";
    public Button versionButton = null;
    private Button backupButton = null;
    /**
     * Full, unfiltered row list built by getcalllogList; each row is a list of name, event id,
     * date, number, duration and call type at indices 0 to 5.
     */
    private ArrayList<Object> m_orders = null;
    private OrderAdapter m_adapter = null;
    private ListView lv = null;
    private String strTotalFiles = "0";
    /**
     * Parsed entries keyed by their position, starting at 0; getcalllogList reads keys 0 to size-1
     * and a row click looks up the clicked list position.
     */
    private Hashtable<Integer, CallLogInfo> calllogList= null;
    private TextView textEmpty = null;
    private ProgressBar 	myProgressBar=null;
    public ClearableEditText filterField = null;
    private ViewGroup backup_header = null;
   private IntentFilter filter;
   /**
    * Set when the server reports the file or an upload succeeds, and handed to the version dialog.
    */
   public Boolean isbackedup =false;
   /**
    * Toggled together with invalidateOptionsMenu so the options menu is rebuilt with the new
    * state.
    */
   public Boolean isMenuEnable = false;
    /**
     * Current display task; onDisplayTaskCompleted reads its result, so it must still be the task
     * that just finished.
     */
    public DisplayCalllogTask displaycalllogTask = null;
    /**
     * Current existence check; its completion callback only fires while this field is non-null.
     */
    public FileExistTask fileExistTask = null;
    private ResponseReceiverForCallLog receiver;
    /**
     * RESTORE_STATUS header of the last connection, or an empty string; "ERROR" makes the download
     * methods read the body as an error message instead of saving it as the file.
     */
    private String strRestoreStatus = null;
    private final String NO_EVENTS = "No Call Logs" ;
    private ByteArrayOutputStream bout=null;
	 /**
	  * Created in the constructor on the thread that builds the fragment; background fetch methods
	  * send it an empty message when the calllogs folder is not a directory, and the toast then
	  * shows on the handler's thread.
	  */
	 private final Handler handler;
	/**
	 * Read from the "backupProgressCalllog" preference; when true and the list is empty the empty
	 * text reads "Backup in progress..." instead of "No Call logs".
	 */
	private boolean backupInProgress=false;
	private TextView backup_time_tv=null;
	private ImageView noCalllog_image=null;
	SharedPreferences settings;
	/**
	 * Non-null for a shared listing, which switches every request to the cookie-based share
	 * server, joins drive path and name, and hides the version button.
	 */
	private String isfromShare;
	/**
	 * One flag per row of m_orders, rebuilt by generateSelectedList just before a restore.
	 */
	private ArrayList<Boolean> selectedList;
	public CallLogRestoreTask restoreCalllogTask=null;
	public FileFolderDetailsTask fileFolderDetailsTask=null;
  /**
   * The running action mode, non-null only between onCreateActionMode and onDestroyActionMode.
   */
  ActionMode mode;
  Context mContext;
  /**
   * Set once all requested permissions are granted; onResume clears it and opens the restore
   * options dialog.
   */
  private boolean showDialog=false;
   //check for storage permissions which user may have changed from settings
	private String[] storagePermissions={Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_CALL_LOG,Manifest.permission.WRITE_CALL_LOG};
	/**
	 * Set when a denial came back with no rationale allowed; the next restore attempt then shows
	 * the open-settings dialog instead of requesting again.
	 */
	private Boolean neverAskAgainClickedForStorage=false;
	/**
	 * Outcome of the last permission check or request; all four permissions must be granted for it
	 * to become true.
	 */
	private Boolean hasStoragePermissionsForSave=true;
	/**
	 * Permissions still missing, rebuilt from scratch on every check.
	 */
	public ArrayList<String> list = new ArrayList<String>();

	/**
	 * Built in onCreateView; showneverAskAgainDialogForStorage needs it and textDialogSettings to
	 * exist.
	 */
	private Dialog dialogForOpenSettings=null;
    /**
     * The handler must exist before any background fetch can post to it, so it is built here
     * rather than in a lifecycle method.
     */
    public CallLogListFragment() {
    handler = new Handler() {
			@Override
			public void handleMessage(android.os.Message msg) {
				// Output the result "Mount the SDCard"
				Toast.makeText(getActivity(), "Mount the SDCard", Toast.LENGTH_LONG).show();
			};
		};
    }
  @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}


  /**
   * The restore, select-all and toggle paths all call mode methods, so they depend on this being
   * true.
   */
  boolean isActionModeShowing(){
    return mode != null;
  }
  @Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity.getApplicationContext();
		act = activity;
	}

  /**
   * Requires a running action mode; mode is null otherwise and finish would fail.
   */
  void hideActionMode(){
    mode.finish();
  }

  /**
   * Any fragment tagged "dialog" is detached in the same transaction, so only one restore or
   * version dialog is attached at a time; the restore path always passes 2.
   */
  void showOptionsDialogFromListing(int  value){
    RestoreDialogFragment newFragment = null;
    FragmentTransaction ft = getFragmentManager().beginTransaction();
    Fragment prev = getFragmentManager().findFragmentByTag("dialog");
    if (prev != null) {
      ft.detach(prev);
    }
    newFragment = new RestoreDialogFragment(value,null);
    // Create and show the dialog.
    newFragment.showDialog(ft, "dialog",this);
  }

	/**
	 * Returns true only when all four permissions are already granted; otherwise it either shows
	 * the settings dialog or requests them with code 218 and returns false, and the grant arrives
	 * later in onRequestPermissionsResult.
	 */
	private boolean hasStoragePermissionsForSave() {
		// Refreshes list, whose size decides the branch below.
		checkStoragePermissions();
		if(list!=null && list.size()>0){
			hasStoragePermissionsForSave=false;
			if(neverAskAgainClickedForStorage){
				showneverAskAgainDialogForStorage();
			}else{
				requestPermissions(storagePermissions,218);
			}
		}else{
			hasStoragePermissionsForSave=true;
		}
		return hasStoragePermissionsForSave;
	}

	/**
	 * The list is cleared first, so the contains checks never match; the list ends up holding the
	 * missing permissions in this fixed order.
	 */
	private void checkStoragePermissions() {
		list.clear();

		if (mContext.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && !list
				.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
			list.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		}
		if (mContext.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && !list
				.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		if (mContext.checkSelfPermission(Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED && !list
				.contains(Manifest.permission.READ_CALL_LOG)) {
			list.add(Manifest.permission.READ_CALL_LOG);
		}
		if (mContext.checkSelfPermission(Manifest.permission.WRITE_CALL_LOG) != PackageManager.PERMISSION_GRANTED && !list
				.contains(Manifest.permission.WRITE_CALL_LOG)) {
			list.add(Manifest.permission.WRITE_CALL_LOG);
		}
	}
	/**
	 * Builds the names shown in the rationale text; both names are always added because the list
	 * starts empty.
	 */
	private void showneverAskAgainDialogForStorage(){
		ArrayList<String> permissionName = new ArrayList<String>();
		if(!permissionName.contains("Storage")){
			permissionName.add("Storage");

		}
		if(!permissionName.contains("Phone")){
			permissionName.add("Phone");
		}

		// Strips the brackets from the list text, so [Storage, Phone] becomes "Storage, Phone".
		String permissionText=permissionName.toString().replace("[","");
		permissionText=permissionText.replace("]","");
		textDialogSettings.setText(getResources().getString(R.string.permission_deny_rationale)+" "+permissionText);
		Button dialogButton = (Button) dialogForOpenSettings.findViewById(R.id.button);
		dialogButton.setText("Open Settings");
		// if button is clicked, close the custom dialog and open the app settings
		dialogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismisses the dialog before leaving, so it is not still showing when the user
				// returns from the system settings screen.
				dialogForOpenSettings.dismiss();
				Utility.startInstalledAppDetailsActivity(act);
			}
		});
		dialogForOpenSettings.show(); //show dialog

	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

		if(requestCode==218){
			int len = permissions.length;
			hasStoragePermissionsForSave=true;
			// Walks the results in step with permissions, which must have the same length as
			// grantResults.
			for (int i = 0; i < len; i++) {
				String permission = permissions[i];
				if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
					hasStoragePermissionsForSave = false;
					boolean showRationale = shouldShowRequestPermissionRationale(permission);
					if (!showRationale) {
						neverAskAgainClickedForStorage=true;
					}
				}
			}

			// Opening the dialog here is deferred: the flag makes onResume open it once the
			// permission screen has closed.
			if(hasStoragePermissionsForSave){
				showDialog=true;

			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if(showDialog) {
			showDialog = false;
			showOptionsDialogFromListing(2);
		}
	}

  /**
   * Replaces any dialog tagged "dialog" with the version list, passing the drive path, name, phone
   * flag and backed-up state through args.
   */
  void showVersionDialog(Bundle args){
    DialogFragment newFragment = null;
    FragmentTransaction ft = getFragmentManager().beginTransaction();
    Fragment prev = getFragmentManager().findFragmentByTag("dialog");
    if (prev != null) {
      ft.detach(prev);
    }
    newFragment = new CallLogVersionsDialog();
    newFragment.setArguments(args);
    // Create and show the dialog.
    newFragment.show(ft, "dialog");
  }

  /**
   * Clears every check, redraws the boxes and invalidates the mode so its title count drops to 0;
   * needs a running action mode.
   */
  private void deSelectAll() {
    m_adapter.bCheckedList.clear();
    m_adapter.notifyDataSetChanged();
    mode.invalidate();
  }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
		  SharedPreferences prefstatus = getActivity().getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
	        if(args != null) {
			strSelectedDrivePath = args.getString("drivepath");
			strSelectedDriveName = args.getString("drivename");
			strversion = args.getString("version");
			// Falls back to the field's current value, false, when the argument is absent.
			isMyPhone = args.getBoolean("ismyphone",isMyPhone);
			  backup_time = args.getString("backup_time");
			  isfromShare = args.getString("isfromShare");
			}

			// The open-settings dialog is built once here and reused on each never-ask prompt.
			dialogForOpenSettings=new Dialog(act);
			dialogForOpenSettings.setContentView(R.layout.permission_open_settings_dialog);

		    textDialogSettings=(TextView) dialogForOpenSettings.findViewById(R.id.textView);

  View v = inflater.inflate(R.layout.callloglist, container, false);
	  bottomBar = (ViewGroup) v.findViewById(R.id.id_uploadbottom);
    // Later code compares strversion with equals, so null is normalized to an empty string.
    if(strversion  == null)
        strversion		=	"";

        // An empty argument is replaced with the last saved "path" preference.
        if(strSelectedDrivePath.equals("")){
			strSelectedDrivePath	= 	prefstatus.getString("path", strSelectedDrivePath);
		}

			// The saved "encpassword" value is only decrypted when it is non-empty.
			String encKeyP=prefstatus.getString("encpassword", "");
			encValue=encKeyP;
		if(encValue!=null && !encValue.equalsIgnoreCase("")){
			encValue		=		Utility.getDecryptedPvtKey(getActivity().getApplicationContext(),encValue);
		}

		myProgressBar=	(ProgressBar)v.findViewById(R.id.title_progress_bar);

		// Hidden at first; each text change feeds the adapter filter through oTextWatcher.
		filterField = (ClearableEditText) v.findViewById(R.id.filterField);
		filterField.addTextChangedListener(oTextWatcher);
		filterField.setVisibility(View.GONE);

		textEmpty = (TextView) v.findViewById(R.id.empty);
		versionButton = (Button) v.findViewById(R.id.id_version);
		backup_time_tv = (TextView) v.findViewById(R.id.id_backup_time);
		backup_header = (ViewGroup) v.findViewById(R.id.id_backup_header);
		noCalllog_image = (ImageView) v.findViewById(R.id.nocalendar_image);
		backupButton = (Button) v.findViewById(R.id.id_backup);
		backupButton.setVisibility(View.GONE);
		// A shared listing has no version history, so the version button stays hidden.
		if(isfromShare!=null){
			versionButton.setVisibility(View.GONE);
		}
        // Clears and hides the filter before opening the version list, so the next listing starts
        // unfiltered.
        versionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				filterField.setVisibility(View.GONE);
				filterField.setText("");
              showVersionListing();
            }
            });

		// Guarantees a non-null drive name for the later equalsIgnoreCase and path concatenation.
		if(strSelectedDriveName==null || strSelectedDriveName.equals("")){
			strSelectedDriveName	=	"";
		}
		

        // Starts with an empty row list; getcalllogList later swaps in the loaded rows.
        m_orders = new ArrayList<Object>();
        m_adapter = new OrderAdapter(getActivity(),m_orders,OrderAdapter.NON_EDIT_MODE);
        lv = (ListView)v.findViewById(R.id.mylist);
        lv.setAdapter(m_adapter);
		m_adapter.notifyDataSetChanged();
		lv.setTextFilterEnabled(true);
		lv.setItemsCanFocus(true);
		lv.setFastScrollEnabled(true);
    // Each long press starts the action mode again, and entering edit mode clears earlier checks
    // before the pressed row's box is toggled from its on-screen state.
    lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View view,
                  int position, long id) {
          showActionMode();

          if(isActionModeShowing()){
          CheckBox checkBox = (CheckBox)view.findViewById(R.id.checkBox_calllog);

          boolean checked = checkBox.isChecked();

          if(checked){
            // The id is the row's event id parsed by getItemId, which is also the key selectAll
            // and generateSelectedList use.
            m_adapter.bCheckedList.remove(id);
            checkBox.setChecked(false);
          }else{
            m_adapter.bCheckedList.put(id, true);
            checkBox.setChecked(true);
          }
          m_adapter.notifyDataSetChanged();
          mode.invalidate();
        }
          return true;
    }
      });
		// In action mode a click toggles the row's check; otherwise it highlights the row in
		// two-pane layouts and hands the entry to _act.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
                         int position, long id) {

				if(isActionModeShowing()){

					CheckBox checkBox = (CheckBox)view.findViewById(R.id.checkBox_calllog);

					boolean checked = checkBox.isChecked();

        			// Toggles by the on-screen box state and mirrors it in bCheckedList, then
        			// invalidate refreshes the "n selected" title.
        			if(checked){
                        m_adapter.bCheckedList.remove(id);
		        		checkBox.setChecked(false);
		        	}else{
        				m_adapter.bCheckedList.put(id, true);
        				checkBox.setChecked(true);
        			}

		        	m_adapter.notifyDataSetChanged();
		        	mode.invalidate();
		        }
				else {

					if(_act!= null){

						// A detail fragment only exists in the two-pane layout, and the highlight
						// is applied only then.
						Fragment contentFragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.id_calllogdetailfragment);

						//get the fragment in the right of the screen.  if it is not null,
						// change the background of the list item when user clicks
            if(contentFragment != null){

							// Resets the previously highlighted row so at most one row shows the
							// hover background.
							if(currentSelectedView != null && currentSelectedView!=view){
								//setting the background for the previous selected list item.
								currentSelectedView.setBackgroundResource(R.drawable.strip_ft);
							}
							//get the current selected view when user clicks from left side
							currentSelectedView = view;
							//setting the background color for the current view
							currentSelectedView.setBackgroundResource(R.drawable.strip_hover_ft);
						}

						ArrayList<Object> row = (ArrayList<Object>) m_adapter.getList().get(position);
						row.get(2);
            // The last argument tells the listener whether the entry comes from a shared listing.
            if(isfromShare!=null){
              _act.onCalllogListItemSelected(calllogList.get(position), strversion, isMyPhone,  strSelectedDrivePath, true);
            }else
              _act.onCalllogListItemSelected(calllogList.get(position), strversion, isMyPhone,  strSelectedDrivePath, false);
					}
				}

			}
		});

		// The receiver listens for upload results; it is unregistered in onDestroyView, so the two
		// calls must stay paired.
		IntentFilter intFil = new IntentFilter(ResponseReceiverForCallLog.ACTION_RESP);
		filter = intFil;
		filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new ResponseReceiverForCallLog();
        getActivity().registerReceiver(receiver, filter);


			// With a version known the entries are loaded directly; with none the server is first
			// asked whether the backup file exists.
			if(!strversion.equals(""))    {

				displaycalllogTask = new DisplayCalllogTask(this);
					// THREAD_POOL_EXECUTOR lets this task run alongside other tasks instead of
					// queuing on the serial executor that execute uses on newer releases.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						displaycalllogTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						displaycalllogTask.execute();
					}
			}else{
				fileExistTask = new FileExistTask(this);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					fileExistTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					fileExistTask.execute();
				}
			}
		return v;
    }

    @Override
	public void onDestroyView() {

		if(displaycalllogTask != null){
			displaycalllogTask.cancel(true);
			displaycalllogTask = null;
		}
		if(fileExistTask != null){
			fileExistTask.cancel(true);
			fileExistTask = null;
		}
		super.onDestroyView();
		// Unregisters the receiver registered in onCreateView; calling this without that
		// registration would throw.
		getActivity().unregisterReceiver(receiver);
	}


	/**
	 * Called with a chosen version: swaps in a fresh empty adapter, which also drops all checks,
	 * then reloads as onCreateView does.
	 */
	public void fromVersion(String version_date) {
		m_orders = new ArrayList<Object>();
		m_adapter = new OrderAdapter(getActivity(),m_orders,OrderAdapter.NON_EDIT_MODE);
		lv.setAdapter(m_adapter);
		m_adapter.notifyDataSetChanged();
		// An empty version_date goes back through the existence check instead of a direct load.
		strversion = version_date.toString();
		if(!strversion.equals(""))    {

			displaycalllogTask = new DisplayCalllogTask(this);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				displaycalllogTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				displaycalllogTask.execute();
			}
		}else{
			fileExistTask = new FileExistTask(this);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				fileExistTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				fileExistTask.execute();
			}
		}
}
	/**
	 * Packs the current drive, phone flag and backed-up state for the version dialog.
	 */
	void showVersionListing() {
		Bundle args = new Bundle();
		args.putString("drivepath", strSelectedDrivePath);
		args.putString("drivename", strSelectedDriveName);
		args.putBoolean("ismyphone", isMyPhone);
		args.putBoolean("isbackedup", isbackedup);
		showVersionDialog(args);

		}


/**
 * Asks the server in the background whether calllogs.xml exists, then hands control to
 * onFileExistTaskCompleted on the UI thread.
 */
public class FileExistTask extends AsyncTask<Uri, Void, Void> {

  private String strResult			=	"";
  private CallLogListFragment activity;
  /**
   * Keeps the fragment so the completion callback can reach it.
   */
  private FileExistTask(CallLogListFragment activity) { this.activity = activity;}
  public String getResult()  { return this.strResult; }

      @Override
      protected void onPreExecute() {
    	  // The loading state and disabled version button are only shown when the list is still
    	  // empty, so a reload keeps the current rows visible.
    	  myProgressBar.setVisibility(View.VISIBLE);
		  if(m_adapter.isEmpty()){
			  isMenuEnable=false;
			  getActivity().invalidateOptionsMenu();
			  textEmpty.setText("Loading...");
			  noCalllog_image.setVisibility(View.GONE);
			  versionButton.setEnabled(false);
			  versionButton.setClickable(false);
			  backup_header.setVisibility(View.GONE);
		  }
      }

      @Override
      protected Void doInBackground(Uri... params) {
      // Shared listings use the cookie endpoint; others send the saved credentials.
      if(isfromShare!=null){
      strResult = whetherFileExists_Share();
      }else{
      strResult = whetherFileExists();
      }
        return null;
      }
        @Override
        protected void onPostExecute(Void result) {
      	// The version button is enabled only on "SUCCESS", but is made clickable again in every
      	// case.
      	textEmpty.setText("");
       if(strResult.equalsIgnoreCase("SUCCESS"))
         versionButton.setEnabled(true);
       versionButton.setClickable(true);
       if(isfromShare != null)
         versionButton.setVisibility(View.GONE);
		  noCalllog_image.setVisibility(View.GONE);
          notifyActivityTaskCompleted();
        }

        private void notifyActivityTaskCompleted(){

            // A null fileExistTask means the view was destroyed and the task cancelled, so no
            // callback is made.
            if ( null != this.activity && fileExistTask != null) { activity.onFileExistTaskCompleted(); }
        }

  }

/**
 * Loads and parses calllogs.xml in the background, then calls onDisplayTaskCompleted on the UI
 * thread.
 */
public class DisplayCalllogTask extends AsyncTask<Uri, Void, Void> {


  private String strResult			=	"";
  private CallLogListFragment activity;
  private DisplayCalllogTask(CallLogListFragment activity) { this.activity = activity;}
  public String getResult()  { return this.strResult; }

      @Override
      protected void onPreExecute() {
    	  // Same loading state as FileExistTask, except that the backup header is left as it is.
    	  myProgressBar.setVisibility(View.VISIBLE);
		  if(m_adapter.isEmpty()){
			  isMenuEnable=false;
			  getActivity().invalidateOptionsMenu();
			  textEmpty.setText("Loading...");
			  versionButton.setEnabled(false);
			  versionButton.setClickable(false);
			  noCalllog_image.setVisibility(View.GONE);
		  }
      }

      @Override
      protected Void doInBackground(Uri... params) {
      // Picks the source: shared listing, this phone's current backup with its local cache, or a
      // fresh download for any other device or version.
      if(isfromShare!=null){
      strResult = fetchCalllogDetails_Share();
      }else{
	    if(isMyPhone && strversion.equals("")){
	    	strResult					 = 		fetchCalllogDetails();
	    }else{
	    	strResult					 = 		fetchCalllogDetailsForOtherDevice();
	    }
      }
        return null;
      }
        @Override
        protected void onPostExecute(Void result) {
      	// Clears the loading text; the empty state is set later by onDisplayTaskCompleted.
      	textEmpty.setText("");
       if(isfromShare != null)
         versionButton.setVisibility(View.GONE);
       else {
				 versionButton.setEnabled(true);
        versionButton.setClickable(true);
      }
		  noCalllog_image.setVisibility(View.GONE);
          notifyActivityTaskCompleted();
        }

        private void notifyActivityTaskCompleted(){

            // Unlike FileExistTask this only checks the fragment reference, so it relies on
            // cancellation to stop after the view is gone.
            if ( null != this.activity ) { activity.onDisplayTaskCompleted(); }
        }

  }

	/**
	 * Reads the result of the finished display task: "SUCCESS" fills the list, shows the backup
	 * time and enables the menu; any other text is matched to a toast or an account reset and
	 * leaves the "No Call logs" state.
	 */
	private void onDisplayTaskCompleted() {
		String exceptionResultMsg			=		"";
		exceptionResultMsg					= 		displaycalllogTask.getResult();

		myProgressBar.setVisibility(View.GONE);
		if(exceptionResultMsg.equalsIgnoreCase("SUCCESS")){
			// Runs on the UI thread and includes a two-second sleep inside getcalllogList.
			getcalllogList();
			if(isfromShare != null && m_adapter.getCount()>0) {
				backup_time_tv.setText(m_adapter.getCount() + " Call Log(s) are shared");
				backup_header.setVisibility(View.VISIBLE);
			}
			// With backup_time still null this falls back to the stored time for this phone.
			showBackupTime(backup_time);
			myProgressBar.setVisibility(View.GONE);
				isMenuEnable = true;
				getActivity().invalidateOptionsMenu();
			if(isfromShare != null)
			versionButton.setVisibility(View.GONE);
			else
			versionButton.setEnabled(true);
		}else{
			myProgressBar.setVisibility(View.GONE);

			// Invalid credentials and cancelled accounts clear the stored account data and ask for
			// a new login.
			if(exceptionResultMsg.equalsIgnoreCase("invalid username or password") || exceptionResultMsg.equalsIgnoreCase("INVALID PASSWORD")){
				Utility.deleteAlldata(getActivity());
				Toast.makeText(getActivity().getApplicationContext(), "Enter a valid username/email or password to access your account", Toast.LENGTH_SHORT).show();
			}else if(exceptionResultMsg.equalsIgnoreCase("you are trying to access a canceled account.")){
				Utility.deleteAlldata(getActivity());
				Toast.makeText(getActivity().getApplicationContext(), "Enter a valid username/email or password to access your account", Toast.LENGTH_SHORT).show();
			}else if (exceptionResultMsg.indexOf("Your account is temporarily unavailable") != -1) {
				Toast.makeText(getActivity().getApplicationContext(), R.string.ERROR_ACCOUNT_MAINTENANCE, Toast.LENGTH_SHORT).show();
			}else if (exceptionResultMsg.indexOf("INVALID SERVER ADDRESS") != -1) {
				// Refreshes the saved server address on a separate thread; the list stays empty
				// until the next load.
				getServerThreadCall();
			} else if(exceptionResultMsg.equalsIgnoreCase("AUTHENTICATION FAILED")){
				Utility.deleteAlldata(getActivity().getApplicationContext());
				Utility.showToast(getActivity().getApplicationContext(),getActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
			}else if(exceptionResultMsg.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")){
				Utility.deleteAlldata(getActivity().getApplicationContext());
				Utility.showToast(getActivity().getApplicationContext(),getResources().getString(R.string.account_not_yet_configured));
			}else if(exceptionResultMsg.equalsIgnoreCase("invalid path")){
					Toast.makeText(getActivity().getApplicationContext(), "No Call logs backed up.", Toast.LENGTH_SHORT).show();
			}
			else if (!exceptionResultMsg.equals("")){
				Toast.makeText(getActivity().getApplicationContext(),exceptionResultMsg , Toast.LENGTH_SHORT).show();
			}

			// Both branches set the same empty state and disable the version button and menu.
			if(strSelectedDriveName.equalsIgnoreCase("Call Logs")){
				textEmpty.setText("No Call logs");
				noCalllog_image.setVisibility(View.VISIBLE);
				versionButton.setEnabled(false);
				backup_header.setVisibility(View.GONE);
				versionButton.setClickable(false);
				isMenuEnable = false;
				getActivity().invalidateOptionsMenu();
			}else{
				textEmpty.setText("No Call logs");
				noCalllog_image.setVisibility(View.VISIBLE);
				versionButton.setEnabled(false);
				versionButton.setClickable(false);
				backup_header.setVisibility(View.GONE);
					isMenuEnable = false;
					getActivity().invalidateOptionsMenu();
			}
			// For this phone a backup still running is reported instead of the empty message, but
			// only while no rows are shown.
			if (isMyPhone) {
				SharedPreferences settings	= getActivity().getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
				backupInProgress=settings.getBoolean("backupProgressCalllog",backupInProgress);
				if(backupInProgress&& m_adapter.getCount()==0){
					textEmpty.setText("Backup in progress...");
					noCalllog_image.setVisibility(View.GONE);
				}else{
					Bundle args = new Bundle();
					args.putString("selecteddrivepath", strSelectedDrivePath);
				}
			}
		}
	}

	/**
	 * Only runs when no backup time is known: a shared listing shows its entry count, and any
	 * other listing asks FileFolderDetailsTask for the last-modified time of calllogs.xml under
	 * the drive path.
	 */
	void getLMDforPath(){
		if(backup_time==null){
			if(isfromShare!= null){
				if(m_adapter.getCount()>0){
					backup_time_tv.setText(m_adapter.getCount()+" Call Log(s) are shared");
					backup_header.setVisibility(View.VISIBLE);
				}
			}else {
				fileFolderDetailsTask=new FileFolderDetailsTask(getActivity().getApplicationContext(), this);
				// The path is the drive folder plus "/calllogs.xml", the same file the existence
				// check asked about.
				fileFolderDetailsTask.setPath(strSelectedDrivePath+"/calllogs.xml");
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					fileFolderDetailsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					fileFolderDetailsTask.execute();
				}
			}
		}
	}


	@Override
	public void onFileFolderDetailsTaskCompleted() {
		if (fileFolderDetailsTask.getResult().equalsIgnoreCase("SUCCESS")) {
			backup_time = fileFolderDetailsTask.getLmd();
			if (m_adapter.getCount() > 0) {
				showBackupTime(backup_time);
			}
		}
	}

  /**
   * An empty result is treated like "SUCCESS", so a blank or failed existence reply still goes on
   * to the load; every other text is an error.
   */
  void onFileExistTaskCompleted(){
			myProgressBar.setVisibility(View.GONE);
	    String exceptionResultMsg = fileExistTask.getResult();
	  	if(exceptionResultMsg.equalsIgnoreCase("SUCCESS") || exceptionResultMsg.equalsIgnoreCase("")){
			isbackedup = true;
			isMenuEnable = true;
			getActivity().invalidateOptionsMenu();
			// The time lookup and the display load are started together and complete
			// independently.
			getLMDforPath();
			 displaycalllogTask = new DisplayCalllogTask(this);
		      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
		         displaycalllogTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		      } else {
		         displaycalllogTask.execute();
		      }
	  	}else{
			  isbackedup = false;
	  	// A credential error clears the stored account data before telling the user the password
	  	// changed.
	  	if(exceptionResultMsg.equalsIgnoreCase("invalid username or password") || exceptionResultMsg.equalsIgnoreCase("INVALID PASSWORD")){
			Utility.deleteAlldata(getActivity());
			Toast.makeText(getActivity().getApplicationContext(), R.string.ERROR_PASSWORD_CHANGE, Toast.LENGTH_SHORT).show();
		}else if(exceptionResultMsg.indexOf("INVALID SERVER ADDRESS") != -1){
			getServerThreadCall();
		} else if(exceptionResultMsg.equalsIgnoreCase("AUTHENTICATION FAILED")){
			Utility.deleteAlldata(getActivity());
			Utility.showToast(getActivity().getApplicationContext(),getActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
		}else if(exceptionResultMsg.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")){
			Utility.deleteAlldata(getActivity().getApplicationContext());
			Utility.showToast(getActivity().getApplicationContext(),getActivity().getResources().getString(R.string.account_not_yet_configured));
		}else if (exceptionResultMsg.indexOf("Your account is temporarily unavailable") != -1) {
				Utility.showToast(getActivity().getApplicationContext(),getActivity().getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
			}else if(exceptionResultMsg.equalsIgnoreCase("No Internet Connection")){
                        Toast.makeText(getActivity().getApplicationContext(), "No Internet Connection", Toast.LENGTH_SHORT).show();
                }	
			else {
			  
      // Both branches set the same empty state and disable the menu.
      if(strSelectedDriveName.equalsIgnoreCase("calllog")){
        textEmpty.setText("No Call logs" );
        noCalllog_image.setVisibility(View.VISIBLE);
				isMenuEnable = false;
				getActivity().invalidateOptionsMenu();
      }else{
        textEmpty.setText("No Call logs");
        noCalllog_image.setVisibility(View.VISIBLE);
				isMenuEnable = false;
				getActivity().invalidateOptionsMenu();
      }
      // For this phone an empty list during a running backup shows "Backup in progress..."
      // instead.
      if (isMyPhone) {
		  SharedPreferences settings	= getActivity().getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
		  // This path reads the same "backupProgressCalllog" key as onDisplayTaskCompleted.
		  backupInProgress=settings.getBoolean("backupProgressCalllog",backupInProgress);
		  if(backupInProgress && m_adapter.getCount()==0){
			  textEmpty.setText("Backup in progress...");
			  noCalllog_image.setVisibility(View.GONE);
		  }else{
			  Bundle args = new Bundle();
			  args.putString("selecteddrivepath", strSelectedDrivePath);

		  }
	  }
		
			}
	  	}
  }
 	/**
 	 * Shows "n Call Log(s) backed up on <first token>" in the header. With no time given it uses
 	 * the stored "backupTimeCalllog" value, and only for this phone with no version. With a time
 	 * given it also stores it under the this-phone or other-device key when no version is chosen.
 	 * For example a value "x y" shows only "x".
 	 */
 	void showBackupTime(String backup_time) {
		// With no time and nothing stored, the header is left hidden.
		if(backup_time==null){
		 settings= mContext.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
		String dateTime=settings.getString("backupTimeCalllog","");

		if(isMyPhone){
			if(strversion.equals("")){
					if(!dateTime.equals("")){
                StringTokenizer tokens = new StringTokenizer(dateTime);
                String first = tokens.nextToken();
					backup_time_tv.setText(m_adapter.getCount()+" Call Log(s) backed up on "+first);
				backup_header.setVisibility(View.VISIBLE);
			}
			}
		}
	}else{
			settings= mContext.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
			// backup_time must hold at least one non-space token, or nextToken throws
			// NoSuchElementException.
			StringTokenizer tokens = new StringTokenizer(backup_time);
			String first = tokens.nextToken();
				 backup_time_tv.setText(m_adapter.getCount()+" Call Log(s) backed up on "+first);
						backup_header.setVisibility(View.VISIBLE);
						// A specific version's time is never stored, so the stored values always
						// describe the current backup.
						if(isMyPhone && strversion.equals(""))    {
							SharedPreferences.Editor editor = settings.edit();
								editor.putString("backupTimeCalllog", backup_time);
								editor.commit();
								
						}
						if(!isMyPhone && strversion.equals(""))    {
							SharedPreferences.Editor editor = settings.edit();
							editor.putString("backupTimeCalllogForOtherDevice", backup_time);
								editor.commit();
						
						}
				}

	}
	
 	

      /**
       * Only when the "configstatus" preference is "set", rebuilds m_orders from calllogList,
       * waits two seconds, dismisses any "dialog" fragment and gives the rows to the adapter. Any
       * exception, including a null entry from a gap in the keys, is caught, the dialog is
       * dismissed and the adapter keeps its old rows.
       */
      private void getcalllogList() {
      		 try{
      			SharedPreferences prefstatus = getActivity().getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
          	    String status							=		prefstatus.getString("configstatus", "");
          	  if(status.equalsIgnoreCase("set")){
	                m_orders = new ArrayList<Object>();
	              
			ArrayList<Object> row;
	        if(calllogList!= null && calllogList.size()>0)
	      	{
	        	  // The count as text; an empty or null calllogList leaves it unchanged and the
	        	  // adapter gets an empty row list.
	        	  strTotalFiles				=			Integer.toString(calllogList.size());
	        	int size			=			calllogList.size();
	        for(int i = 0; i < size;i++){
				CallLogInfo infoObj			= 			calllogList.get(i);
				 String strName				=			infoObj.getName();
				 String strEventID				=			infoObj.getEventID();
				String strNumber  =  		infoObj.getNumber();
				String strDuration = 		infoObj.getDuration();
				String strDate = infoObj.getDate();
				String strCallType = infoObj.getCallLogType();

		
	                    	// The column order here is what getView, getItemId, the filter and
	                    	// generateSelectedList read by index.
	                    	row = new ArrayList<Object>();
	                    	row.add(0,strName);
	                        row.add(1,strEventID);
	                        row.add(2,strDate);
	                        row.add(3,strNumber);
	                        row.add(4,strDuration);
	                        row.add(5,strCallType);
	                        m_orders.add(i,row);
	        }
	      	}
			         // Blocks the calling thread, which is the UI thread when called from
			         // onDisplayTaskCompleted.
			         Thread.sleep(2000);
			        removeDialog(0);
			         m_adapter.setList(m_orders);
			         m_adapter.notifyDataSetChanged();	
	            }
          	 }catch(SQLException e){
  			   removeDialog(0);
  		
           }catch(Exception e){
        	   removeDialog(0);
        	 }
          
		   } 

	/**
	 * Dismisses whichever DialogFragment holds the "dialog" tag, whatever id is passed; a failed
	 * cast or lookup is swallowed.
	 */
	public void removeDialog(int id) {
		try {
			DialogFragment prev = (DialogFragment)getFragmentManager().findFragmentByTag("dialog");
			if (prev != null) {
				prev.dismiss();
				prev = null;
			}
		}catch (Exception e) {}
	}
  /**
   * Checks every row the adapter currently shows, so with a filter active only the matching rows
   * are checked.
   */
  void selectAll(){
    for(int i = 0; i <m_adapter.getCount();i++){
	        long position = m_adapter.getItemId(i);
		m_adapter.bCheckedList.put(position,true);
	}
	m_adapter.notifyDataSetChanged();
	mode.invalidate();
  }
  /**
   * startActionMode calls onCreateActionMode, which sets mode, before edit mode is switched on
   * here.
   */
  void showActionMode() {
      getActivity().startActionMode(acCallback);
    
    setEditMode();
  }
  /**
   * Entering edit mode clears all checks, shows the row boxes and hides the bottom bar.
   */
  void setEditMode(){
    m_adapter.setMode(OrderAdapter.EDIT_MODE);
		bottomBar.setVisibility(View.GONE);
    m_adapter.notifyDataSetChanged();
  }

  /**
   * Leaving edit mode hides the boxes but keeps bCheckedList, which the restore path still reads
   * afterwards.
   */
  void setNonEditMode(){
    m_adapter.setMode(OrderAdapter.NON_EDIT_MODE);
		bottomBar.setVisibility(View.VISIBLE);
    m_adapter.notifyDataSetChanged();
  }
  
	/**
	 * List adapter over row lists, with a view mode that shows or hides the check boxes and a map
	 * of checked row ids; its filter replaces the shown list.
	 */
	private class OrderAdapter extends BaseAdapter implements Filterable {
		// Declare Variables
    static final int NON_EDIT_MODE		=	0;
    static final int EDIT_MODE				=	1;
		private ArrayList<Object> items;
		CalllogFilter calllogFilter	=	new				CalllogFilter();
    int					_mode;
    /**
     * A key present means checked; values are always true and only presence is tested.
     */
    public HashMap<Long, Boolean>			bCheckedList;    
		private LayoutInflater vi;
		
		/**
		 * The row list is kept by reference, not copied.
		 */
		public OrderAdapter(Context con, ArrayList<Object> rows,int mode) {
			setList(rows);
      _mode			=	mode;
         bCheckedList				=		new HashMap<Long,Boolean>();
	    vi 		=	(LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

    @Override
    public Filter getFilter() {
      return calllogFilter;
    }
		
		/**
		 * items is the same list object that was passed in, so clearing it also empties that list.
		 */
		void clear(){
			this.items.clear();
      bCheckedList.clear();
			notifyDataSetChanged();
		}
    boolean isItEditMode(){
      return _mode == EDIT_MODE;
    }
    /**
     * Switching into edit mode drops all previous checks; switching out keeps them.
     */
    void setMode(int mode){
      _mode			=	mode;
        if(mode == EDIT_MODE) {
          bCheckedList.clear();
        }
    }
		@Override
		public int getCount() {
			// This returns the Number of rows
			return items.size();
		}

		void setList(ArrayList<Object> mylist) {
			items = mylist;
		}

    public ArrayList<Object> getList() {
      return items;
    }

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			 View v 				= 			convertView;
             ViewHolder holder		=			null;
        	 if(convertView==null){

        	  holder = new ViewHolder();
        	  v = vi.inflate(R.layout.calllogdata, null);
		      holder.name = (TextView) v.findViewById(R.id.tv_name);
              holder.date_time = (TextView) v.findViewById(R.id.tv_call_time);
              holder.phone_number = (TextView) v.findViewById(R.id.tv_mobile_no);
              holder.duration = (TextView) v.findViewById(R.id.tv_call_duration);
              holder.call_type = (ImageView) v.findViewById(R.id.img_call_status);
              holder.checkBox = (CheckBox) v.findViewById(R.id.checkBox_calllog);
           v.setTag(holder);
          }else{

            holder = (ViewHolder) v.getTag();
          }
          final ArrayList<Object>	 row			= (ArrayList<Object>)	getItem(position);
				 // Rows whose name is null are left showing whatever a recycled view held before.
				 if ((items != null) && (items.size() > 0)) {
	                    if (row.get(0) != null) {
	            
	            String strnName					= 			row.get(0).toString();
	            String strdatetime					= 			row.get(2).toString();
	            String strnNumber				= 			row.get(3).toString();
	            String strduration				= 			row.get(4).toString();
	            String dur_in_time_format = getDuration(Integer.parseInt(strduration), strduration);
	            String strcalltype				= 			row.get(5).toString();
	            holder.name.setText(strnName);
	            holder.date_time.setText(strdatetime);
	            holder.phone_number.setText(strnNumber);
	            holder.duration.setText(dur_in_time_format);
	            // Each call type code selects an icon, with 1 and 5 sharing one; any other code
	            // leaves the previous icon on a recycled row.
	            if(strcalltype.equals("1")){
	            	holder.call_type.setImageResource(R.drawable.callincome_icon);
	            } else if (strcalltype.equals("2")) {
	            	holder.call_type.setImageResource(R.drawable.calloutgong_icon);
	            } else if (strcalltype.equals("3")) {
	            	holder.call_type.setImageResource(R.drawable.misscall_filetype_icon);
	            } else if (strcalltype.equals("4")) {
	            	holder.call_type.setImageResource(R.drawable.voicemailcion);
	            } else if (strcalltype.equals("5")) {
	            	holder.call_type.setImageResource(R.drawable.callincome_icon);
	            }
            // In edit mode the box reflects whether the row's id is in bCheckedList.
            if(isItEditMode()){
              holder.checkBox.setVisibility(View.VISIBLE);
               holder.checkBox.setChecked(bCheckedList.containsKey(getItemId(position)));
            }else
              holder.checkBox.setVisibility(View.GONE);
            }
				}
			return v;
		}
      // Formats a duration in seconds as hh:mm:ss
      public String getDuration(int totSec,String duration){
        String start_hr				=	"00";
        String min					=	"";
        String sec					=	"";
        if(totSec < 60) {
          if (totSec < 10) {
            sec = "0" + totSec;
          } else {
            sec = "" + totSec;
          }
          min = "00";
        }else if(totSec >= 60){
            int totmin				=			totSec/60;
              if((totmin)< 10) {
                  min				=			"0"+((totmin));
                }else{
                  min				=			""+((totmin));
                  }
              int totSecs			=			totSec%60;

                  if((totSecs)<10){
                   sec				=			"0"+(totSecs);
                  }else{
                  sec				=			""+(totSecs);
              }

              if(totmin >= 60){
                int totStart_hr		=			totmin/60;

                  if((totStart_hr)< 10) {
                   start_hr				=			"0"+(totStart_hr);
                    }else{
                      start_hr				=			""+(totStart_hr);
                    }
                int totmins			=			totmin%60;
                  if((totmins)< 10){
                    min					=			"0"+(totmins);
                  }else{
                  min					=			""+(totmins);

                }
              }
            }
              String time				=			start_hr+":"+min+":"+sec;
          return time;

      }
		@Override
		public Object getItem(int position) {
			return items.get(position);
		}
		@Override
		public long getItemId(int position) {
			ArrayList<Object> rowArray = (ArrayList<Object>) getItem(position);
			String id = (String) rowArray.get(1);
			return id!=null?Long.parseLong(id):0;
		}
	}
  /**
   * Caches one row's child views so getView avoids repeated findViewById calls.
   */
  private static class ViewHolder
  {
      TextView  name;
      TextView date_time;
      TextView duration;
      TextView  phone_number;
      ImageView call_type;
      CheckBox  checkBox;
  }
    // Implementing Filter
	private class CalllogFilter extends Filter {
    @Override
    protected FilterResults performFiltering(CharSequence prefix) {
        // Initiate our results object
        String s				=		prefix.toString();
        // A null or blank prefix returns m_orders itself, so the adapter is handed the full list
        // again.
        FilterResults results 	= 		new FilterResults();
        ArrayList<Object> filteredItems = new ArrayList<Object>();
        // Nothing to filter when there is no list yet
        if (m_orders == null){
            results.values		=		m_orders; 
	        return results;
	      }
        // No prefix is sent to filter by so we're going to send back the original array
        if (s.trim().equals("")) {
            results.values		=		m_orders; 
        } else {
        	for(int i = 0; i < m_orders.size(); i++) {
        		ArrayList<Object> o = (ArrayList<Object>) m_orders.get(i);
        		String name 		=			(String) o.get(0);
        		// For example "ann" matches "Joanna"; a row with a null name would make
        		// toLowerCase throw.
        		if(name.toLowerCase().contains((s.toLowerCase()))){
        			filteredItems.add(o);
        		}
        	}
            // Now assign the values to the FilterResults object
            results.values		=		filteredItems; 
        }
        
        return results;
    	}

    @Override
    protected void publishResults(CharSequence contraint, FilterResults results) {
     
        if(results != null && results.values != null){
        	ArrayList<Object> items = (ArrayList<Object>) results.values;
        	m_adapter.setList(items);
              	        
	     
        	m_adapter.notifyDataSetChanged();
        	if (items.size() < 1){
        		textEmpty.setText("No Call Logs");
        	}else{
        		textEmpty.setText("");
        	}
        } else {
        	textEmpty.setText("No Call Logs");
        }
    	}
	}

	 /**
	  * Filtering runs asynchronously, so the isEmpty check here sees the list as it was before
	  * this result arrives; publishResults sets the final empty text.
	  */
	 private TextWatcher oTextWatcher = new TextWatcher() {
	        @Override
	        public void afterTextChanged(Editable s) {
				 m_adapter.getFilter().filter(s);
				// Setting the adapter again rebinds the list view to the same adapter.
				lv.setAdapter(m_adapter);
				 textEmpty.setVisibility(View.GONE);
				 if (m_adapter.isEmpty()) {
				 // Show the empty text when nothing matches
             	 	textEmpty.setVisibility(View.VISIBLE);
             	 	textEmpty.setText(NO_EVENTS);
             	    
             	}
           
        	}
	        @Override
	        public void beforeTextChanged(CharSequence s, int start,  int count,
   	                int after) {	
 		}
	        @Override
	        public void onTextChanged(final CharSequence s, int start,  final int before, final int count) { 		 
   		}	         
     };

    /**
     * Reacts to upload results: a success for this drive folder clears the rows and reloads them,
     * and any other result marks the empty state and disables the menu.
     */
    public class ResponseReceiverForCallLog extends BroadcastReceiver {
   	 
		public static final String ACTION_RESP	= 
		      "com.dordero.intent.action.idrive_callLog_backup";

		@Override
        public void onReceive(Context context, Intent intent) {
           	intent.getStringExtra("uploadresult");
           	// Both extras must be present, since they are compared with equalsIgnoreCase straight
           	// away.
           	String uploadresult = intent.getStringExtra("uploadresult");
          	String filepath = intent.getStringExtra("uploadfilepath");
          	if(uploadresult.equalsIgnoreCase("SUCCESS")){
          		isbackedup = true;
          			// The upload path must equal the drive path plus a trailing "/" for a reload
          			// to happen.
          			if(filepath.equalsIgnoreCase(strSelectedDrivePath+"/")){
          				m_adapter.clear();
	          		displaycalllogTask = new DisplayCalllogTask(CallLogListFragment.this);
	          		   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	        		         displaycalllogTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	        		      } else {
	        		         displaycalllogTask.execute();
	        		      }
          			}
          	}else{
          			// Only the text depends on the list being empty; the image and menu changes
          			// below apply in every failure.
          			if(m_adapter.getCount()==0)
          			   textEmpty.setText("No Call logs");
              noCalllog_image.setVisibility(View.VISIBLE);
          	isMenuEnable = false;
          	getActivity().invalidateOptionsMenu();
          	}
         }
    }
    

    @Override
   	public void onCancel(DialogInterface dialog) {
		if(restoreCalllogTask!=null){
			restoreCalllogTask.cancel(true);
		}
		
	}

	@Override
	public void onRestoreFinished(boolean restored) {
		removeCalllogDialog();
		Utility.showToast(getActivity().getApplicationContext(),restored ? "Call Logs restored" : getResources().getString(R.string.ERROR_EXCEPTION));
	}

	public void removeCalllogDialog() {
		try {
			DialogFragment prev = (DialogFragment)getFragmentManager().findFragmentByTag("dialog");
			if (prev != null) {
				prev.dismiss();
				prev = null;
			}
		}catch (Exception e) {}
	}
	 /**
	  * Replaces any dialog tagged "dialog" with a RestoreDialogFragment of the given id, with this
	  * fragment as its listener; launchRestoreTask uses 6.
	  */
	 void showDialog(int id) {
			DialogFragment newFragment = null;
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			Fragment prev = getFragmentManager().findFragmentByTag("dialog");
			if (prev != null) {
				ft.detach(prev);
			}
         newFragment = new RestoreDialogFragment(id,this);
		    // Create and show the dialog.
		    newFragment.show(ft, "dialog");
		}
	 /**
	  * Order matters: the action mode ends, the options dialog goes, the progress dialog appears,
	  * and only then are the checks read. Ending the mode keeps bCheckedList, so
	  * generateSelectedList still sees them.
	  */
	 public void launchRestoreTask(boolean overwrite){
      hideActionMode();
      removeCalllogDialog();
      showDialog(6);
      generateSelectedList();
		 if(isfromShare!=null){
			 // The last argument marks a shared listing; everything else passed is the same in
			 // both branches.
			 restoreCalllogTask = new CallLogRestoreTask(this,getActivity(),overwrite,selectedList,calllogList,strSelectedDrivePath, isMyPhone, strversion,true);
		 }
		 else{
      restoreCalllogTask = new CallLogRestoreTask(this,getActivity(),overwrite,selectedList,calllogList,strSelectedDrivePath, isMyPhone, strversion,false);
	}
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
          restoreCalllogTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      } else {
			  restoreCalllogTask.execute();
      }
	 }


	/**
	 * Downloads calllogs.xml from the share server into the other-devices folder, parses it into
	 * calllogList and returns "SUCCESS" when at least one entry was read; otherwise it returns an
	 * empty string.
	 */
	private String fetchCalllogDetails_Share(){
		// Turning "latest" into an empty string changes the field itself, so later requests also
		// send no version.
		boolean isLatestVersion		=		strversion.equalsIgnoreCase("latest");
		//A 'latest' version is requested as the current one.
		if(isLatestVersion) {
			strversion = "";
		}
		calllogList		=	new Hashtable<Integer, CallLogInfo>();
		CallLogParser parser				= 		new CallLogParser();
		root = Environment.getExternalStorageDirectory();
		// The other-devices folder is reused for shared files.
		File calllogDir = new File(root.getAbsolutePath()+"/Android/data/"+getActivity().getApplication().getPackageName()+"/calllogs/other");
		if (!calllogDir.exists()){
			calllogDir.mkdirs();
		}
		if(calllogDir.isDirectory()){
			String xmlFilePath = calllogDir+"/calllogs.xml";
			// The folder is shared with other devices' listings, so the shared file is always fetched.
			new File(xmlFilePath).delete();
			boolean xmlFileExists	=		new File(xmlFilePath).exists();
			String errorMsgforXML    = "";
			if(xmlFileExists){
				parser.parseXML(getActivity().getBaseContext(),xmlFilePath);
				calllogList = parser.getcallLogs();
				if(calllogList == null){
					// The share server expects the drive path followed directly by the drive name.
					String xmlresult					=		 downloadCalllogXML_Share("calllogs.xml",strSelectedDrivePath+strSelectedDriveName,strversion);

					if(xmlresult.equalsIgnoreCase("SUCCESS")){
						try {
							parser.parseXML(getActivity().getBaseContext(), xmlFilePath);
						}catch(Exception e){
						}
					}
				}
			}else{
				String xmlresult					=		 downloadCalllogXML_Share("calllogs.xml",strSelectedDrivePath+strSelectedDriveName,strversion);
				if(xmlresult.equalsIgnoreCase("SUCCESS")){
					File XMLfileObj = new File(xmlFilePath);
					try{
						parser.parseXML(getActivity().getBaseContext(), xmlFilePath);
					}catch(Exception e){
					}
				}
			}
			// Reads the parser's entries again after whichever branch ran.
			calllogList = parser.getcallLogs();

			if(calllogList != null && calllogList.size() >0){
				errorMsgforXML		= 			"SUCCESS";
			}
			return errorMsgforXML;
		}else{
			// The folder could not be made a directory, so the handler shows the mount toast.
			Message msg = handler.obtainMessage();
			handler.sendMessage(msg);
			return "";
		}
	}

	/**
	 * Fills calllogList for this phone's current backup, reusing a cached calllogs.xml when it
	 * parses and downloading it otherwise. Returns "SUCCESS" when entries exist, the download
	 * error text when a download failed, or an empty string.
	 */
	private String fetchCalllogDetails(){
		boolean isLatestVersion		=		strversion.equalsIgnoreCase("latest");
		//A 'latest' version is requested as the current one.
		if(isLatestVersion) {
			strversion = "";
		}
		calllogList		=	new Hashtable<Integer, CallLogInfo>();
		CallLogParser parser				= 		new CallLogParser();
		root = Environment.getExternalStorageDirectory();
		// Own-device folder; downloadCalllogXML writes here only for this phone with no version,
		// matching the condition that calls this method.
		File calllogDir = new File(root.getAbsolutePath()+"/Android/data/"+getActivity().getApplication().getPackageName()+"/calllogs");
		if (!calllogDir.exists()){
			calllogDir.mkdirs();

		}
		if(calllogDir.isDirectory()){
			String xmlFilePath = calllogDir+"/calllogs.xml";
			boolean xmlFileExists	=		new File(xmlFilePath).exists();
			String errorMsgforXML    = "";
			if(xmlFileExists){
				parser.parseXML(getActivity().getBaseContext(),xmlFilePath);
				calllogList = parser.getcallLogs();
				if(calllogList == null){
					String xmlresult					=		 downloadCalllogXML("calllogs.xml",strSelectedDrivePath,strversion,"");
					// Keeps the download's error text so onDisplayTaskCompleted can show it.
					if(!xmlresult.equalsIgnoreCase("SUCCESS")) errorMsgforXML = xmlresult;

					if(xmlresult.equalsIgnoreCase("SUCCESS")){
						try {
							parser.parseXML(getActivity().getBaseContext(), xmlFilePath);
						}catch(Exception e){
						}
					}
				}
			}else{
				String xmlresult					=		 downloadCalllogXML("calllogs.xml",strSelectedDrivePath,strversion,"");
				if(!xmlresult.equalsIgnoreCase("SUCCESS")) errorMsgforXML = xmlresult;
				if(xmlresult.equalsIgnoreCase("SUCCESS")){
					File XMLfileObj = new File(xmlFilePath);
					try{
						parser.parseXML(getActivity().getBaseContext(), xmlFilePath);
					}catch(Exception e){
					}
				}

			}
			calllogList = parser.getcallLogs();

			// A successful parse overrides any earlier error text.
			if(calllogList != null && calllogList.size() >0){
				errorMsgforXML		= 			"SUCCESS";
			}
			return errorMsgforXML;
		}else{
			Message msg = handler.obtainMessage();
			handler.sendMessage(msg);
			return "";
		}
	}



	/**
	 * Always downloads first, then parses the other-devices copy; a failed download returns its
	 * error text unchanged, and a successful download that yields no entries returns an empty
	 * string.
	 */
	private String fetchCalllogDetailsForOtherDevice(){
		String resultforxml					=	"";
		// Called only when the current-backup condition is false, so downloadCalllogXML writes
		// into the same other-devices folder read below.
		resultforxml					=		 downloadCalllogXML("calllogs.xml",strSelectedDrivePath,strversion,"");
		if(resultforxml.equalsIgnoreCase("SUCCESS")){
			calllogList		=	new Hashtable<Integer, CallLogInfo>();
			CallLogParser  parser			=       new CallLogParser();
			root = Environment.getExternalStorageDirectory();
			File calllogDir = new File(root.getAbsolutePath()+"/Android/data/"+getActivity().getApplication().getPackageName()+"/calllogs/other");
			if (!calllogDir.exists()){
				calllogDir.mkdirs();
			}
			String xmlFilePath = calllogDir+"/calllogs.xml";
			try{
				File XMLfileObj = new File(xmlFilePath);
				parser.parseXML(getActivity().getBaseContext(), xmlFilePath);
			}catch(Exception e){ }
			calllogList = parser.getcallLogs();
			if(calllogList != null && calllogList.size() >0){
				resultforxml		= 			"SUCCESS";
			}else{
				resultforxml		= 			"";
			}
		}
		return resultforxml;
	}

	/**
	 * Posts the saved credentials to the download endpoint on the saved server. An "ERROR" status
	 * header makes the body be read as an error reply; otherwise the body is saved into the chosen
	 * folder under fileName. Returns "SUCCESS" or a message.
	 */
	private String downloadCalllogXML(String fileName , String selectedDrivePath,String version,String printerModelHex){
		String result						=	"";
		InputStream is						=	null;
		FileOutputStream fos				=	null;

			root = Environment.getExternalStorageDirectory();
			File calllogDir;
			 // The folder choice must match what the calling fetch method reads afterwards.
			 if(isMyPhone && strversion.equals("")) {
				 calllogDir = new File(root.getAbsolutePath() + "/Android/data/" +
						 getActivity().getApplication().getPackageName() + "/calllogs");
			 }else{
				 calllogDir = new File(root.getAbsolutePath() + "/Android/data/" +
						 getActivity().getApplication().getPackageName() + "/calllogs/other");
			 }
			if (!calllogDir.exists()){
				calllogDir.mkdirs();
			}

			SharedPreferences prefstatus = getActivity().getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
			String USER_NAME = prefstatus.getString("username","");
			String normalPWD = prefstatus.getString("password","");
			String encPWD = prefstatus.getString("encpassword","");
			String serverNameFromPref = prefstatus.getString("servername","");

			String PASSWORD	= 	null;
			// The stored private key is decrypted only when present and sent as the key field; the
			// plain password is sent separately.
			if(encPWD!=null && !encPWD.equalsIgnoreCase("")){
				PASSWORD	= 	Utility.getDecryptedPvtKey(getActivity().getApplicationContext(),encPWD);
			}else
				PASSWORD=encPWD;

			String serverName						=	 prefstatus.getString("servername",serverNameFromPref);
			String url								=	"https://"+serverName+"/evs/downloadFile";
			String getURLforCall					=	 url;
			

				try{
					is			=	OpenHttpConnectionForPrivateXMLDownload(getURLforCall,USER_NAME,normalPWD,fileName,selectedDrivePath,version,PASSWORD);
					BufferedInputStream	bis 			= 	new BufferedInputStream(is);
					// strRestoreStatus was set by the helper call just above, so this check must
					// follow it directly.
					if(strRestoreStatus.equalsIgnoreCase("ERROR")){
						ByteArrayOutputStream buffer = new ByteArrayOutputStream();
						int nRead;
						byte[] data = new byte[1024];
						while ((nRead = is.read(data,0,data.length)) >= 0) {
							buffer.write(data, 0, nRead);
						}
						byte[]inputbuffer = buffer.toByteArray();
						String fileData = new String(inputbuffer, "UTF-8");
						if(fileData.trim().equals("")){
							result = "Server not responding";
						}else{
							XmlResponseHandler parser = new XmlResponseHandler(8, getActivity().getApplicationContext());
							parser.parseString(fileData);
							if(parser.getErrorMessage().equalsIgnoreCase("invalid username or password")){
								// This text no longer equals the phrase onDisplayTaskCompleted
								// tests, so it reaches that method's generic toast branch.
								result = "Enter a valid username/email or password to access your account";
							}else if(parser.getErrorMessage().indexOf("INVALID SERVER ADDRESS") != -1){
								// After starting the server refresh the result stays empty.
								getServerThreadCall();
							}else{
								result = parser.getErrorMessage();
							}
						}
						return result;
					}
					String tmpName 				= calllogDir+"/"+fileName;
					try{
						// If the file cannot be opened, fos stays null, the first write throws,
						// and the generic catch returns "Operation failed.Try again.".
						fos						=	new FileOutputStream(tmpName);
					}catch(Exception e){
					}

					int current 				= 0;
					// Reads one byte at a time through the buffered stream until end of stream.
					while((current = bis.read()) != -1){
						fos.write(current);
					}
					is.close();
					bis.close();
					fos.close();
					result						=	"SUCCESS";

				}catch(ClientProtocolException e){
					result						=	"Protocol not working(401 Unauthorised.) ";
				}catch(MalformedURLException e){
					result						=	"Invalid Url";
				}catch(ProtocolException e){
					result						=	"Protocol not working(2000 Connection failed.) ";
				}catch(FileNotFoundException e){
					result						=	"Unable to download the file";
				}catch(Exception e){
					result						=	"Operation failed.Try again.";
				}finally {
					try {
						is.close();
						fos.close();
					} catch (Exception e) {
					}
				}

		return result;
	}
	// Download xml for share module
	private String downloadCalllogXML_Share(String fileName , String selectedDrivePath,String version){
		String result						=	"";
		InputStream is						=	null;
		FileOutputStream fos				=	null;
		root = Environment.getExternalStorageDirectory();
		File calllogDir;

			calllogDir = new File(root.getAbsolutePath() + "/Android/data/" +
					getActivity().getApplication().getPackageName() + "/calllogs/other");

		if (!calllogDir.exists()){
			calllogDir.mkdirs();
		}
		SharedPreferences prefstatus = getActivity().getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
			String ssoevsserver = prefstatus.getString("shareevsserver", "");

			 String cookie = prefstatus.getString("sharecookie", "");
				String serverName						=	 ssoevsserver;
				String url								=	"https://"+serverName+"/evs/downloadFile";



				try{
					File	 fgetLength	=	null;
					Long lengthoffile	= new Long(0);
					// With a temporary file of 120 bytes the request sends "bytes=120-"; without
					// the file it starts at 0.
					fgetLength=	new File(calllogDir +"/favtempfile.file");

					if(fgetLength.exists()){
						String len	= Utility.getFileSize(calllogDir+ "/favtempfile.file");
						lengthoffile	= Long.parseLong(len);

					}
					is			=	OpenHttpConnectionForPrivateXMLDownload_Share(url, cookie, ( selectedDrivePath.endsWith("/") ? (selectedDrivePath+fileName) : (selectedDrivePath+"/"+fileName) ), version, lengthoffile,"");
					BufferedInputStream	bis 			= 	new BufferedInputStream(is);
					if(strRestoreStatus.equalsIgnoreCase("ERROR")){
						ByteArrayOutputStream buffer = new ByteArrayOutputStream();
						int nRead;
						byte[] data = new byte[1024];
						while ((nRead = is.read(data,0,data.length)) >= 0) {
							buffer.write(data, 0, nRead);
						}
						byte[]inputbuffer = buffer.toByteArray();
						String fileData = new String(inputbuffer, "UTF-8");
						if(fileData.trim().equals("")){
							result = "Server not responding";
						}else{
							XmlResponseHandler parser = new XmlResponseHandler(8, getActivity().getApplicationContext());
							parser.parseString(fileData);
							if(parser.getErrorMessage().equalsIgnoreCase("invalid username or password")){
								result = "Enter a valid username/email or password to access your account";
							}else if(parser.getErrorMessage().indexOf("INVALID SERVER ADDRESS") != -1){
								getServerThreadCall();
							}else{
								result = parser.getErrorMessage();
							}
						}
						return result;
					}
					String tmpName 				= calllogDir+"/"+fileName;
					try{
						fos						=	new FileOutputStream(tmpName);
					}catch(Exception e){
					}

					int current 				= 0;
					while((current = bis.read()) != -1){
						fos.write(current);
					}
					is.close();
					bis.close();
					fos.close();
					result						=	"SUCCESS";

				}catch(ClientProtocolException e){
					result						=	"Protocol not working(401 Unauthorised.) ";
				}catch(MalformedURLException e){
					result						=	"Invalid Url";
				}catch(ProtocolException e){
					result						=	"Protocol not working(2000 Connection failed.) ";
				}catch(FileNotFoundException e){
					result						=	"Unable to download the file";
				}catch(Exception e){
					result						=	"Operation failed.Try again.";
				}finally {
					try {
						is.close();
						fos.close();
					} catch (Exception e) {
					}
				}

		return result;
	}

    /**
     * Refreshes the saved server address on a new thread using the stored username and password,
     * since the helper makes a network request.
     */
    private void getServerThreadCall(){
				Runnable startResetServer = new Runnable() {
			@Override
			public void run() {
				SharedPreferences prefstatus = getActivity().getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
				String USER_NAME = prefstatus.getString("username","");
				String normalPWD = prefstatus.getString("password","");
				AccountLoginHelper.fetchServerAddress(USER_NAME, normalPWD, act);
			}
		};
		Thread	resetServerAddress			= 			new Thread(startResetServer);
		resetServerAddress.start();
	}

/**
 * Builds the form body from credentials, file path, version and the "yes" contacts flag, plus the
 * key only when it is non-empty. It posts over the TLS socket factory from Utility, records the
 * RESTORE_STATUS header and returns the body stream, gunzipped when needed.
 */
private InputStream OpenHttpConnectionForPrivateXMLDownload(String urlStr,String uName,String pwd,String fileName,String selectedDrivePath,String version,String encKeyP)throws IOException{
	try {
		String req					= 			"";
			if(encKeyP==null){
				encKeyP="";
			}

		URL url;
			// The file path sent is the drive path, a slash and the file name.
			req =
					"uid=" + URLEncoder.encode(uName, "UTF-8") +
							"&pwd=" + URLEncoder.encode(pwd, "UTF-8") +
							"&p=" + URLEncoder.encode(selectedDrivePath+"/"+fileName, "UTF-8") +
							"&version=" + URLEncoder.encode(version, "UTF-8") + "&iscontacts=" + URLEncoder.encode("yes", "UTF-8");
			if(!encKeyP.equals("")){
				req						+= 		"&pvtkey=" + URLEncoder.encode(encKeyP, "UTF-8");
			}

		url = new URL(urlStr);


		HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
		try {
			// These throws are inside the outer try, so the outer IOException handler replaces
			// their message with "No Internet Connection".
			conn.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(getActivity().getApplicationContext()));
		}
		catch (CertificateException e){

			throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
		}
		catch (NoSuchAlgorithmException e){
			throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
		}
		catch (KeyStoreException e){
			throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
		}
		catch (KeyManagementException e){
			throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
		}
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
		conn.setRequestProperty("Accept-Encoding", "gzip");
		conn.setUseCaches(false);
		conn.setDoInput(true);
		conn.setDoOutput(true);
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			dos.writeBytes(req);
			dos.flush();
			dos.close();
		// Read before getInputStream, and stored as an empty string when absent so callers can
		// call equalsIgnoreCase safely.
		strRestoreStatus 					= 			conn.getHeaderField("RESTORE_STATUS");
	    	if(strRestoreStatus == null)
	    		strRestoreStatus			=			"";

		InputStream stream = conn.getInputStream();
		String con_encoding = conn.getContentEncoding();
		// gzip was requested above, so a gzip-encoded reply is unwrapped before being returned.
		if ((con_encoding != null) && (con_encoding.equalsIgnoreCase("gzip"))) {
			stream = new GZIPInputStream(stream);
		}
		return stream;
		}catch (ClientProtocolException e){
			throw new ClientProtocolException(e.getMessage());
		}
		catch (IOException e){
			throw new IOException("No Internet Connection");
		}
}

/**
 * Share variant: no credentials in the body; the session cookie and a byte range travel as
 * headers.
 */
private InputStream OpenHttpConnectionForPrivateXMLDownload_Share(String urlStr,String cookie,String filePath,String version,Long rangeStart,String rangeEnd)throws IOException{
	try {
		String req					= 			"";
			req =
					"p=" + URLEncoder.encode(filePath, "UTF-8") +
							"&version=" + URLEncoder.encode(version, "UTF-8") + "&iscontacts=" + URLEncoder.encode("yes", "UTF-8");

		URL url = new URL(urlStr);

		HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
		try {
			conn.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(getActivity().getApplicationContext()));
		}
		catch (CertificateException e){

			throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
		}
		catch (NoSuchAlgorithmException e){
			throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
		}
		catch (KeyStoreException e){
			throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
		}
		catch (KeyManagementException e){
			throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
		}
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
		// An empty rangeEnd makes the range open-ended, for example "bytes=0-".
		conn.setRequestProperty("Range", "bytes=" + rangeStart + "-" + rangeEnd);
		conn.setRequestProperty("Cookie", cookie);
		conn.setRequestProperty("Accept-Encoding", "gzip");
		conn.setUseCaches(false);
		conn.setDoInput(true);
		conn.setDoOutput(true);
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			dos.writeBytes(req);
			dos.flush();
			dos.close();
		strRestoreStatus 					= 			conn.getHeaderField("RESTORE_STATUS");
	    	if(strRestoreStatus == null)
	    		strRestoreStatus			=			"";

		InputStream stream = conn.getInputStream();
		String con_encoding = conn.getContentEncoding();
		if ((con_encoding != null) && (con_encoding.equalsIgnoreCase("gzip"))) {
			stream = new GZIPInputStream(stream);
		}
		return stream;
		}catch (ClientProtocolException e){
			throw new ClientProtocolException(e.getMessage());
		}
		catch (IOException e){
			throw new IOException("No Internet Connection");
		}
}

/**
 * Asks the share server whether drive path plus name plus "/calllogs.xml" exists. Returns the
 * matching item's result, an empty string for a blank reply, no match or a server-address error,
 * the server's error message otherwise, or "No Internet Connection" when the request fails.
 */
private String whetherFileExists_Share(){
	String result					=			"No Internet Connection";
	InputStream responseStream		=			null;
	ByteArrayOutputStream bout		=			null;
	SharedPreferences prefstatus = getActivity().getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);

	String ssoevsserver = prefstatus.getString("shareevsserver", "");
	String cookie = prefstatus.getString("sharecookie", "");

	String serverName						=	 ssoevsserver;
	String url								=	"https://"+serverName+"/sc/evs/isFileFolderExists";

	try{
		responseStream								=			OpenHttpConnectionForFileExistsWithCookie(url,cookie ,strSelectedDrivePath+strSelectedDriveName+"/calllogs.xml");

		bout 			= 	new ByteArrayOutputStream();
		byte[] buffer 	= 	new byte[1024];
		int len;
		while((len = responseStream.read(buffer)) >= 0) {
			bout.write(buffer, 0, len);
		}
		byte[] rspBytes		=	bout.toByteArray();
		String xmlString	=	new String(rspBytes,"UTF-8");
		if(!xmlString.trim().equals("")){
			String isExist = "";
			XmlResponseHandler xmlObj	=	new XmlResponseHandler(8, getActivity().getApplicationContext());
			xmlObj.parseString(xmlString);
			String errmsg = xmlObj.getResult();
			if(errmsg.equalsIgnoreCase("SUCCESS")){

				ArrayList<Hashtable<String, String>> arrList = xmlObj.getItems();
				// Item 0 is skipped; only later items are compared with the requested path.
				for(int i=0;i<arrList.size();i++){
					Hashtable<String, String> fileObj =arrList.get(i);
					if(i!=0){
						String path = fileObj.get("path");
						if(path.equals(strSelectedDrivePath+strSelectedDriveName+"/calllogs.xml")){
							isExist = fileObj.get("result");
							break;
						}
					}
				}
				// Stays empty when no item matched.
				result = isExist;
			}else if(errmsg.indexOf("INVALID SERVER ADDRESS") != -1){
				getServerThreadCall();
				result = "";
			}else{
				result =  xmlObj.getErrorMessage();
			}
		}else{
			result = "";
		}
		responseStream.close();
		bout.close();

	}catch(ClientProtocolException  e){
		result					=			"Protocol not working(401 Unauthorised.) ";
	}catch(IOException e){
	}catch(Exception e){
	}finally{
		// Cleanup repeats the closes; nulls after a failed connection are ignored.
		try{
			responseStream.close();
			bout.close();
		}catch(Exception e){}
	}
	return result;
}


/**
 * Posts only the file path with the session cookie; unlike the other helpers it leaves
 * strRestoreStatus untouched.
 */
private InputStream OpenHttpConnectionForFileExistsWithCookie(String urlStr,String cookie,String fileName) throws IOException{
	try {

			String req												=				"";

			URL url = new URL(urlStr);




		HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			try {
				conn.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(getActivity().getApplicationContext()));
			}
			catch (CertificateException e){

				throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
			catch (NoSuchAlgorithmException e){
				throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
			catch (KeyStoreException e){
				throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
			catch (KeyManagementException e){
				throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
		conn.setRequestMethod("POST");
			req				= 	"p=" + URLEncoder.encode( fileName, "UTF-8");

			conn.setRequestProperty("Cookie", cookie);

		conn.setRequestProperty("Accept-Encoding", "gzip");
		conn.setUseCaches(false);
		conn.setDoInput(true);
		conn.setDoOutput(true);



		DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			dos.writeBytes(req);
			dos.flush();
			dos.close();

		InputStream stream = conn.getInputStream();
		String con_encoding = conn.getContentEncoding();
		if ((con_encoding != null) && (con_encoding.equalsIgnoreCase("gzip"))) {
			stream = new GZIPInputStream(stream);
		}
		return stream;

	}catch (ClientProtocolException e){
		throw new ClientProtocolException(e.getMessage());
	}catch (IOException e){
		throw new IOException("No Internet Connection");
	}
}


/**
 * Asks the saved server whether drive path plus "/calllogs.xml" exists, sending the saved
 * credentials and key. Returns the matching item's result or the server's error message; a blank
 * reply, no match, a server-address error or a network failure all leave an empty string, which
 * onFileExistTaskCompleted treats as found.
 */
public String whetherFileExists(){
	String result							=			"";
	InputStream responseStream		=			null;
	SharedPreferences prefstatus   = 			getActivity().getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
	String serverNameFromPref	=			 prefstatus.getString("servername","");
	String urlStr								=				 "https://"+ serverNameFromPref+"/sc/evs/isFileFolderExists";
	String USER_NAME = prefstatus.getString("username", "");
	String normalPWD = prefstatus.getString("password", "");
	String encKeyP = prefstatus.getString("encpassword", "");
	String PASSWORD = null;
	if (encKeyP != null && !encKeyP.equalsIgnoreCase("")) {
		PASSWORD = Utility.getDecryptedPvtKey(getActivity().getApplicationContext(), encKeyP);
	} else
		PASSWORD = encKeyP;
		try{
			responseStream								=			OpenHttpConnectionForFileExists(urlStr, USER_NAME,normalPWD,strSelectedDrivePath+"/calllogs.xml",PASSWORD);
			// Uses the bout field rather than a local, so the buffer is shared with the fragment.
			bout 			= 	new ByteArrayOutputStream();
			byte[] buffer 	= 	new byte[1024];
			int len;
			while((len = responseStream.read(buffer)) >= 0) {
				bout.write(buffer, 0, len);
			}
			byte[] rspBytes		=	bout.toByteArray();
			String xmlString	=	new String(rspBytes,"UTF-8");
			if(xmlString.trim().equals("")){
				return result;
			}
			XmlResponseHandler xmlObj	=	new XmlResponseHandler(8, getActivity().getApplicationContext());
			xmlObj.parseString(xmlString);
			String errmsg = xmlObj.getResult();
			if(errmsg.equalsIgnoreCase("SUCCESS")){
				ArrayList<Hashtable<String, String>> arrList = xmlObj.getItems();
				for(int i=0;i<arrList.size();i++){
					Hashtable<String, String> fileObj =arrList.get(i);
					// Item 0 is skipped; only later items are compared with the requested path.
					if(i!=0){
						String path = fileObj.get("path");
						if(path.equals(strSelectedDrivePath+"/calllogs.xml")){
							result = fileObj.get("result");
							break;
						}
					}
				}
			}else if(errmsg.indexOf("INVALID SERVER ADDRESS") != -1){
				getServerThreadCall();
			}
			else{
				result =  xmlObj.getErrorMessage();
			}


		}catch(ClientProtocolException  e){
		}catch(IOException e){
		}finally{
			try{
				responseStream.close();
			}catch(Exception e){}
		}
		return result;
}

/**
 * Same as the download helper but with a body of credentials, path and optional key and no
 * version; it also records RESTORE_STATUS.
 */
private InputStream OpenHttpConnectionForFileExists(String urlStr,String uName,String pwd,String fileName,String encKeyP) throws IOException{
	try {
			String req												=				"";
				if(encKeyP==null){
					encKeyP="";
				}
		URL url									= 				new URL(urlStr);

		HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
			try {
				conn.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(getActivity().getApplicationContext()));
			}
			catch (CertificateException e){

				throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
			catch (NoSuchAlgorithmException e){
				throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
			catch (KeyStoreException e){
				throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
			catch (KeyManagementException e){
				throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
		conn.setRequestMethod("POST");
			req				= 	"uid=" + URLEncoder.encode( uName, "UTF-8") +
						  	  "&pwd=" + URLEncoder.encode( pwd, "UTF-8") +
						  	  "&p=" + URLEncoder.encode( fileName, "UTF-8");
			if(!encKeyP.equals("")) {
				req		+= 		"&pvtkey=" + URLEncoder.encode( encKeyP, "UTF-8");
			}
		conn.setRequestProperty("Accept-Encoding", "gzip");
		conn.setUseCaches(false);
		conn.setDoInput(true);
		conn.setDoOutput(true);
		DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			dos.writeBytes(req);
			dos.flush();
			dos.close();
		strRestoreStatus 					= 			conn.getHeaderField("RESTORE_STATUS");
	    	if(strRestoreStatus == null)
	    		strRestoreStatus			=			"";
		InputStream stream = conn.getInputStream();
		String con_encoding = conn.getContentEncoding();
		if ((con_encoding != null) && (con_encoding.equalsIgnoreCase("gzip"))) {
			stream = new GZIPInputStream(stream);
		}
		return stream;

	}catch (ClientProtocolException e){
		throw new ClientProtocolException(e.getMessage());
	}catch (IOException e){
		throw new IOException("No Internet Connection");
	}
}

  /**
   * Action-mode menu: restore, select all and deselect all, with a title showing the number of
   * checked rows.
   */
  ActionMode.Callback acCallback = new ActionMode.Callback() {

    // Create action mode menu items
    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
      // Setting mode here, during startActionMode, is what lets showActionMode's caller toggle the
      // pressed row right away.
      getActivity().getMenuInflater().inflate(R.menu.restoremenu_calendar,menu);
      CallLogListFragment.this.mode=actionMode;
      lv.setFastScrollEnabled(false);
    
      
      return true;
    }

    // when activity menu and action bar gets destroyed
    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
      // Restores fast scroll and non-edit mode; the checks stay in bCheckedList until the next
      // edit mode or adapter swap.
      lv.setFastScrollEnabled(true);
      setNonEditMode();
      mode=null;
     

    }

    //On click events for action bar
    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
      int itemId = menuItem.getItemId();
      switch (itemId) {
        case R.id.id_menu_restore:
          // Restore needs at least one check, a SIM, and on Android 6.0 or later all four
          // permissions; without them a toast or permission request is shown instead.
          if(m_adapter.bCheckedList.size()>0){
          
				  if(Utility.whetherDeviceSupportsSim(getActivity().getApplicationContext())) {
					  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						  // When permissions are missing this only starts the request; the dialog
						  // then opens from onResume after a full grant.
						  if (hasStoragePermissionsForSave()) {
							  showOptionsDialogFromListing(2);
						  }
					  } else {
						  showOptionsDialogFromListing(2);
					  }

				  }else{
              Utility.showToast(getActivity().getApplicationContext()," SIM Card not detected.Unable to restore call logs.");
          }

          }else{
            Utility.showToast(getActivity().getApplicationContext(),"Select call log to restore");
          }
          return true;
        case R.id.id_menu_select_all:
          selectAll();
            return true;
          case R.id.id_menu_deselect_all:
            deSelectAll();
            return true;
        
          
      }
      return false;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
      // invalidate calls this after each toggle, so three checked rows give "3 selected".
      actionMode.setTitle(m_adapter.bCheckedList.size()+" selected");
      return true;
    }
  };
  void generateSelectedList(){
		// Holds one flag per row of m_orders, in calllogList order, whatever the search shows. For
		// example, rows with ids 5, 7 and 9 where only 7 is checked give [false, true, false].
		selectedList = new ArrayList<Boolean>();
    for (int i = 0; i <	m_orders.size(); i++) {
       String id = (String) ((ArrayList<Object>) m_orders.get(i)).get(1);
       // Rows that share an id are checked or unchecked together, and rows with no id share key 0.
       selectedList.add(m_adapter.bCheckedList.containsKey(id!=null?Long.parseLong(id):0L));
    }
  }
	/**
	 * Implemented by the host; receives the clicked entry, the version, the phone flag, the drive
	 * path and whether it came from a shared listing.
	 */
	public interface OnCallLogListItemSelectedListener {
		public void  onCalllogListItemSelected(CallLogInfo  calllogObj,String version_date,Boolean isMyPhone, String pathofitem, boolean isfromSharedList);
	}

}
