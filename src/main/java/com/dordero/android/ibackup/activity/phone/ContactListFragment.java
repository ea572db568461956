/*
 * Shows the contacts stored in a backup, either this phone's latest contacts file, an older
 * version, another device's backup, or a shared folder, and lets the user restore or share a
 * chosen subset. It first runs FileExistTask to see whether contacts.xml exists on the server. If
 * it does, DisplayContactTask downloads the file, parses it into contactList and builds one
 * display row per contact for OrderAdapter. Long-pressing a row opens an action mode that tracks
 * checked rows by item id. Restore and share snapshot those checks into a per-contact flag list
 * and hand it to ContactsRestoreTask or ExportTask.
 */
package com.dordero.android.ibackup.activity.phone;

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
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.KeyEvent;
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

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.dordero.android.ibackup.activity.FileListActivity;
import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.util.ClearableEditText;
import app.backup.ContactXmlParser;
import app.backup.ShareChooserFragment;
import app.model.Contact;
import app.model.EmailEntry;
import app.model.OrganizationInfo;
import app.model.PhoneNumber;
import app.backup.AccountLoginHelper;
import com.dordero.android.ibackup.activity.util.Utility;
import com.dordero.android.ibackup.activity.util.UtilityBackupAll;
import app.backup.XmlResponseHandler;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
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
 * The host activity must implement OnContactListItemSelectedListener, because onAttach casts it.
 * The other interfaces are callbacks from the restore, export, share-chooser and file-details
 * tasks and from cancelled dialogs.
 */
public class ContactListFragment extends Fragment implements
		ContactsRestoreTask.OnTaskFinishedListener,
		ExportTask.ShareListener, ShareChooserFragment.ShareTargetListener, FileFolderDetailsTask.FileFolderDetailsTaskInterface,
		 DialogInterface.OnCancelListener {
	private File root=null;
	private FragmentActivity oFragmentActivity;
	/**
	 * All four permissions are requested together with request code 218, even when only some of
	 * them are missing.
	 */
	private String[] storagePermissions = new String[] { Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS,
			Manifest.permission.WRITE_CONTACTS };
	/**
	 * neverAskAgainClickedForStorage is set once a denial comes back with no rationale allowed.
	 * From then on, restore opens the settings dialog instead of asking again.
	 */
	private Boolean neverAskAgainClickedForStorage=false, hasStoragePermissionsForSave=true;
	private OrderAdapter m_adapter;
	private ResponseReceiverForContacts receiver;
	ViewGroup bottomBar;
	ActionMode mode;
	Intent imageReturnedIntent;
	/**
	 * Each edit to the search field reruns the adapter's filter over the full row list m_orders.
	 */
	private TextWatcher oTextWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
			// Filtering runs asynchronously. The adapter's list is only replaced later, in
			// ContactsFilter.publishResults.
			m_adapter.getFilter().filter(s);
			lv.setAdapter(m_adapter);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	};
	/**
	 * Holds the permissions found missing by the last checkStoragePermissions call. A non-empty
	 * list means restore must wait for a grant.
	 */
	public ArrayList<String> list =new ArrayList<String>();
	/**
	 * A non-null isfromShare is used everywhere as the "opened from a share" flag, whatever its
	 * text. It hides sharing and version browsing and switches to the cookie-based download and
	 * exists requests.
	 */
	private String strFileLocalPath="",strSelectedDrivePath="",strSelectedDriveName="",backup_time ="", isfromShare = "";
	/**
	 * boolean flag whether the selected drive is MyPhone or not
	 */
	private boolean isMyPhone = false;
	/**
	 * An empty string means the current backup. "latest" is turned into "" by fetchContactDetails,
	 * and any other value names an older version that is downloaded into the other folder.
	 */
	private String strversion ="";
	private TextView textDialogSettings;
	private TextView backup_time_tv = null;
	private ViewGroup backup_header=null;
	private Dialog dialogForOpenSettings=null;
	/**
	 * Holds every row as [display name, id string, index into contactList]. The adapter may point
	 * at a filtered sublist instead, but this list stays complete.
	 */
	private ArrayList<ArrayList<String>> m_orders = null;
    public ClearableEditText filterField_contact=null;
	/**
	 * Only call this while the action mode is open, since mode is null otherwise. Finishing the
	 * mode runs onDestroyActionMode, which clears all checks.
	 */
	void hideActionMode() {
		mode.finish();
	}
	private boolean backupInProgress =false;

	private void gotoFileActivity(String path, String name) {
		Intent intent = new Intent(getActivity(), FileListActivity.class);
		intent.putExtra("drivepath", path);
		intent.putExtra("drivename", name);
		startActivity(intent);
	}

	/**
	 * Back first closes the action mode if one is open. Otherwise it works out a parent location
	 * from the drive path and name and opens FileListActivity there.
	 */
	void onBack(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isActionModeShowing()) {
				hideActionMode();
			} else {
				// Worked example: path "/a/b" with name "b" is cut at the last "b", giving "/a/".
				// A path that already ends in "/" is kept as it is.
				if (strSelectedDrivePath.endsWith("/")) {
					strSelectedDrivePath = strSelectedDrivePath;
				} else {
					strSelectedDrivePath = strSelectedDrivePath.substring(0,
							strSelectedDrivePath
									.lastIndexOf(strSelectedDriveName));
				}
				// For "/a/" the new name is the text before the last "/", which is "/a". For the
				// root "/" the name becomes empty.
				if (strSelectedDrivePath.equals("/")) {
					strSelectedDriveName = "";
				} else {
					strSelectedDriveName = strSelectedDrivePath.substring(0,
							strSelectedDrivePath.lastIndexOf("/"));
				}
				gotoFileActivity(strSelectedDrivePath, strSelectedDriveName);
			}
		}
	}

	boolean isActionModeShowing() {
		return mode != null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
private Button backupButton, versionButton;
	/**
	 * Drives the multi-select mode. Creating the mode stores it in mode, which isActionModeShowing
	 * reads, and destroying it clears both the checks and mode.
	 */
	ActionMode.Callback acCallback = new ActionMode.Callback() {

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {

			getActivity().getMenuInflater().inflate(R.menu.restoremenu, menu);
			// Fast scroll is turned off while rows show checkboxes and turned back on when the
			// mode is destroyed.
			ContactListFragment.this.mode = mode;
			lv.setFastScrollEnabled(false);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		    MenuItem ix=menu.findItem(R.id.id_menu_share);
		    // The share action is hidden when the list came from a share, so only restore is
		    // offered there.
		    if (isfromShare != null)
		    {
		    	ix.setVisible(false);
		    }
		    else
		    {
		    	ix.setVisible(true);
		    }
			
			// The title counts bCheckedList entries. Each click handler calls mode.invalidate
			// after a change so that this count is refreshed.
			mode.setTitle(m_adapter.bCheckedList.size() + " selected");
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {

			case R.id.id_menu_restore:
				if (m_adapter.bCheckedList.size() > 0)
				{
					// From Android M on, the restore dialog opens only when all four permissions
					// are already held. Otherwise the permission request or settings dialog is
					// shown, and onResume opens the dialog after a grant.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						if(hasStoragePermissionsForSave())
						showOptionsDialogFromListing(2);
					}else{
						showOptionsDialogFromListing(2);
					}

				}
				else
					Utility.showToast(getActivity().getApplicationContext(),
							"Select contacts to restore");
				return true;
				// Shows the share chooser for text types. The chosen target comes back through
				// startShare.
				case R.id.id_menu_share:
					if (m_adapter.bCheckedList.size() > 0)
					{
						Bundle bnd = new Bundle();
						bnd.putString("mimetype", "text/*");
						showExportDialog(bnd);
					}
					else
						Utility.showToast(getActivity().getApplicationContext(),
								"Select contacts to share");
					return true;
			case R.id.id_menu_select_all:
				selectAll();
				return true;
			case R.id.id_menu_deselect_all:
				deSelectAll();
				return true;

			default:
				return false;
			}

		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {

			// setNonEditMode switches the adapter back, and the adapter clears all checks. Any
			// selection must therefore be captured before the mode ends.
			lv.setFastScrollEnabled(true);
			setNonEditMode();
			ContactListFragment.this.mode = null;
		}

	};

	private ListView lv;
	private ProgressBar myProgressBar;
	String strTotalFiles = "0";
	/**
	 * Set when a permission grant succeeds, so that the restore dialog opens in onResume rather
	 * than inside the permission callback.
	 */
	private boolean showDialog=false;
	/**
	 * Only request 218 is handled. Any single denied permission blocks the restore, and a denial
	 * that may no longer show a rationale marks never-ask-again.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, String[] permissions, final int[] grantResults) {
		if (requestCode == 218) {
			hasStoragePermissionsForSave =true;
			for(int i=0;i<permissions.length;i++) {
				String permission=permissions[i];
				if (grantResults[i] == PackageManager.PERMISSION_DENIED) {//not approved
					hasStoragePermissionsForSave =false;
					// A false rationale after a denial means the system will not show the prompt
					// again, so the next attempt sends the user to app settings.
					if (!shouldShowRequestPermissionRationale(permission)) {
						neverAskAgainClickedForStorage=true;
					}
				}
			}
			if(hasStoragePermissionsForSave) showDialog=true;
		}

	}

	/**
	 * A grant recorded in onRequestPermissionsResult opens the restore options dialog here, with
	 * dialog id 2, and the flag is reset so this happens once.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if(showDialog){
			showDialog=false;
			showOptionsDialogFromListing(2);
		}
	}

	/**
	 * Refreshes the missing-permission list. It returns true only when that list is empty, and
	 * otherwise starts either a permission request or the settings dialog and returns false.
	 */
	private boolean hasStoragePermissionsForSave() {
		checkStoragePermissions();
		if(list!=null && list.size()>0) {
			hasStoragePermissionsForSave =false;
			if(neverAskAgainClickedForStorage) {
				showneverAskAgainDialogForStorage();
			}else {
				requestPermissions(storagePermissions, 218);
			}
		}else {
			hasStoragePermissionsForSave =true;
		}
		return hasStoragePermissionsForSave;
	}


	/**
	 * Clearing the list first makes each call reflect the current grant state. The contains checks
	 * cannot fail after a clear, so at most one entry per permission is added.
	 */
	private void checkStoragePermissions() {
		list.clear();
		if(mContext.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
				!list.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
			list.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		}
		if(getContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
				&& !list.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		if(mContext.checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED
				&& !list.contains(Manifest.permission.READ_CONTACTS)) {
			list.add(Manifest.permission.READ_CONTACTS);
		}
		if(getContext().checkSelfPermission(Manifest.permission.WRITE_CONTACTS)!= PackageManager.PERMISSION_GRANTED
				&& !list.contains(Manifest.permission.WRITE_CONTACTS)) {
			list.add(Manifest.permission.WRITE_CONTACTS);
		}

	}

	/**
	 * Always names both Storage and Contacts, whichever permission was actually denied. The button
	 * dismisses the dialog and opens the app's system details page.
	 */
	private void showneverAskAgainDialogForStorage() {
		ArrayList<String> permissionNames = new ArrayList<String>();
		if (!permissionNames.contains("Storage")) {
			permissionNames.add("Storage");
		}
		if (!permissionNames.contains("Contacts")) {
			permissionNames.add("Contacts");
		}
		// For example, "[Storage, Contacts]" becomes "Storage, Contacts" once the brackets are
		// stripped.
		String strNames = permissionNames.toString().replace("[", "").replace("]", "");
		textDialogSettings.setText(getResources().getString(R.string.permission_deny_rationale) + " " + strNames);
		Button btnOpenSettings = (Button) dialogForOpenSettings.findViewById(R.id.button);
		btnOpenSettings.setText("Open Settings");
		btnOpenSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialogForOpenSettings.dismiss();
				Utility.startInstalledAppDetailsActivity(oFragmentActivity);
			}
		});
		dialogForOpenSettings.show();
	}

	Context mContext;
	/**
	 * Reads the arguments, picks the layout by isMyPhone, wires the list and buttons, registers
	 * the upload receiver, and then starts FileExistTask or DisplayContactTask. oFragmentActivity
	 * and mContext must already be set by onAttach.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View myView = null;
		Bundle bnd = getArguments();
		SharedPreferences settings = getActivity().getSharedPreferences(
				"IBackupPrefFile", Context.MODE_PRIVATE);
		contactList = new ArrayList<Contact>();
		SharedPreferences sp = getActivity().getSharedPreferences(
				"IBackupPrefFile", 0);
		if (bnd != null) {
			strSelectedDrivePath = bnd.getString("drivepath", "");
			strSelectedDriveName = bnd.getString("drivename");
			strversion = bnd.getString("version");
			isMyPhone = bnd.getBoolean("ismyphone", isMyPhone);
			backup_time =bnd.getString("backup_time");
			isfromShare = bnd.getString("isfromShare");
		}
		// Only this phone's backup gets a backup button that checks the address book first.
		// Another device's layout gets a disabled button.
		if (isMyPhone) {
			myView = inflater.inflate(R.layout.contact, container, false);
			backupButton = (Button) myView.findViewById(R.id.id_backup);
			backupButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {

					if(checkContactsExist(view.getContext())) {
						backupContacts();
					} else {
						Utility.showToast(view.getContext(), mContext.getResources().getString(R.string.ERROR_ADDR_EMPTY));
					}
				}
			});
			backupButton.setEnabled(true);
		} else {
			myView = inflater
					.inflate(R.layout.contactotherdevice, container, false);
			backupButton = (Button) myView.findViewById(R.id.id_backup);
			backupButton.setEnabled(false);
		}
		// The settings dialog is built once here and reused by showneverAskAgainDialogForStorage.
		dialogForOpenSettings=new Dialog(oFragmentActivity);
		dialogForOpenSettings.setContentView(R.layout.permission_open_settings_dialog);
		textDialogSettings=(TextView)dialogForOpenSettings.findViewById(R.id.textView);
		// The backup button is hidden in both layouts after being set up.
		backupButton.setVisibility(View.GONE);
		bottomBar = (ViewGroup) myView.findViewById(R.id.id_uploadbottom);
		if(strversion == null)
		{
			strversion = "";
		}
		// Without a drive path in the arguments, the last stored "path" preference is used.
		if (strSelectedDrivePath.equals(""))
			strSelectedDrivePath = sp.getString("path", strSelectedDrivePath);
		// The stored private key is decrypted once here. Each network helper reads and decrypts it
		// again on its own.
		encValue = sp.getString("encpassword", "");
		if (encValue != null) {
			if (!encValue.equalsIgnoreCase(""))
				encValue = Utility.getDecryptedPvtKey(getActivity().getApplicationContext(), encValue);
		}
		myProgressBar = (ProgressBar) myView
				.findViewById(R.id.title_progress_bar);

		filterField_contact=(ClearableEditText)myView.findViewById(R.id.filterField);
		filterField_contact.addTextChangedListener(oTextWatcher);
		filterField_contact.setVisibility(View.GONE);
		textEmpty = (TextView) myView.findViewById(R.id.empty);
		nocontactImage = (ImageView) myView.findViewById(R.id.nocontact_image);
		versionButton = (Button) myView.findViewById(R.id.id_version);

		backup_time_tv = (TextView) myView.findViewById(R.id.id_backup_time_contact);
		backup_header = (ViewGroup) myView.findViewById(R.id.id_backup_header_contact);
		backup_header.setVisibility(View.GONE);
		// The version browser is hidden for shared lists, since they have no version history.
		if (isfromShare != null)
		{
			versionButton.setVisibility(View.GONE);
		}
		versionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				filterField_contact.setVisibility(View.GONE);
				filterField_contact.setText("");
				showVersionListing();
			}
		});
		if (strSelectedDriveName == null) {
			strSelectedDriveName = "";
		} else {
			if (strSelectedDriveName.equals("")) {
				strSelectedDriveName = "";
			}
		}
		// The adapter starts on the same list object as m_orders, in non-edit mode with no checks.
		m_orders = new ArrayList<ArrayList<String>>();
		m_adapter = new OrderAdapter(getActivity(), m_orders,
				OrderAdapter.NON_EDIT_MODE);
		lv = (ListView) myView.findViewById(R.id.mylist);
		lv.setAdapter(m_adapter);
		m_adapter.notifyDataSetChanged();
		lv.setTextFilterEnabled(true);
		lv.setItemsCanFocus(true);
		lv.setFastScrollEnabled(true);
		// A long press toggles the row while in action mode. Otherwise it starts the mode, and if
		// mode is already set when startActionMode returns, the pressed row is checked as the
		// first selection.
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					public boolean onItemLongClick(AdapterView<?> parent,
							View v, int position, long id) {
						CheckBox ch = (CheckBox) v.findViewById(R.id.checkBox1);
						if (isActionModeShowing()) {
							if (ch.isChecked()) {
								m_adapter.bCheckedList.remove(id);
								ch.setChecked(false);
							} else {
								m_adapter.bCheckedList.put(id, true);
								ch.setChecked(true);
							}
							mode.invalidate();
							return true;
						} else {
							// setEditMode shows the checkboxes and starts the action mode with
							// acCallback.
							setEditMode();
							if (isActionModeShowing()) {
								if (ch.isChecked()) {
									m_adapter.bCheckedList.remove(id);
									ch.setChecked(false);
								} else {
									m_adapter.bCheckedList.put(id, true);
									ch.setChecked(true);
								}
								mode.invalidate();
							}
							return true;
						}
					}
				});

		// In action mode a tap toggles the row's check by item id. Otherwise it opens the contact
		// details through the host listener.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {

				if (isActionModeShowing()) {
					CheckBox ch = (CheckBox) v.findViewById(R.id.checkBox1);
					if (ch.isChecked()) {
						m_adapter.bCheckedList.remove(id);
						ch.setChecked(false);
					} else {
						m_adapter.bCheckedList.put(id, true);
						ch.setChecked(true);
					}
					mode.invalidate();
				} else {
					if (_act != null) {
						Fragment df = getActivity().getSupportFragmentManager().findFragmentById(
								R.id.id_contactdetailfragment);
						// Column 2 of the row is the contact's index in contactList, so filtered
						// positions still resolve to the right Contact.
						ArrayList<String> al = m_adapter
								.getList().get(position);
						if (isfromShare != null)
						{
							_act.onContactListItemSelected(contactList.get(Integer
									.parseInt(al.get(2))), strversion,
									isMyPhone, strSelectedDrivePath,isfromShare == null ? false : true);
						}
						else
						{
							_act.onContactListItemSelected(contactList.get(Integer
									.parseInt(al.get(2))), strversion,
									isMyPhone, strSelectedDrivePath,isfromShare == null ? false : true);
						}

					}

				}

			}

		});

		if(m_adapter.getCount() >0)
		{
			showBackupTime(backup_time);
		}
		// The receiver stays registered until onDestroyView unregisters it. It reloads the list
		// when a backup of this drive path succeeds.
		filter = new IntentFilter(ResponseReceiverForContacts.ACTION_RESP);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		receiver = new ResponseReceiverForContacts();
		getActivity().registerReceiver(receiver, filter);
		// A known version can be downloaded directly. For the current backup, FileExistTask first
		// confirms that contacts.xml exists, and its completion starts DisplayContactTask.
		if(!strversion.equals(""))
		{
			isbackedup=true;
			disContactTask = new DisplayContactTask(
					ContactListFragment.this);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				disContactTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						new Uri[0]);
			}//Execute With Pool Executor
			else {
				disContactTask.execute(new Uri[0]);
			}
		}else
		{
			// If from server do a checking for the existence of the file
			fileExistTask = new FileExistTask(ContactListFragment.this);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				fileExistTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						new Uri[0]);
			}//Execute With Pool Executor
			else {
				fileExistTask.execute(new Uri[0]);
			}
		}

		return myView;
	}

	/**
	 * Returns true when the contacts provider has at least one raw contact not marked deleted. A
	 * null cursor counts as no contacts.
	 */
	public static boolean checkContactsExist(Context context) {
		Uri uri = ContactsContract.RawContacts.CONTENT_URI;
		String[] projection = new String[] { ContactsContract.RawContacts._ID,
				ContactsContract.RawContacts.CONTACT_ID };
		String selection = ContactsContract.RawContacts.DELETED + "=0";
		String[] selectionArgs = null;
		String sortOrder = null;
		Cursor cursor = context.getContentResolver().query(uri, projection,
				selection, selectionArgs, sortOrder);
		if (cursor != null) {
			// moveToFirst is only evaluated when the count is positive, and the cursor is closed
			// before the result is returned.
			boolean exists = cursor.getCount() > 0 && cursor.moveToFirst();
			cursor.close();
			return exists;
		}
		return false;
	}

	/* Backup Time Stuff */

	void getLMDforPath() {
		// Runs only while no backup time is known. A shared list shows a count header, and any
		// other list starts FileFolderDetailsTask for contacts.xml, whose callback fills
		// backup_time.
		if (backup_time == null)
		{
			if(isfromShare != null)
			{
				if (m_adapter.getCount() > 0){
					backup_time_tv.setText(m_adapter.getCount()+" Contact(s) are sahred");
					backup_header.setVisibility(View.VISIBLE);
				}

			}else
			{
				// The result arrives in onFileFolderDetailsTaskCompleted. If the rows are not
				// loaded yet, onDisplayTaskCompleted shows the time later, because backup_time
				// will have been set by then.
				fileFolderDetailsTask = new FileFolderDetailsTask(getActivity().getApplicationContext(),this);
				fileFolderDetailsTask.setPath(strSelectedDrivePath + "/contacts.xml");
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					fileFolderDetailsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
				}//Execute With Pool Executor
				else {
					fileFolderDetailsTask.execute(new Void[0]);
				}
			}
		}
	}

	/**
	 * Cancels the loading tasks and unregisters the receiver that onCreateView registered, so each
	 * view creation pairs with one unregister.
	 */
	@Override
	public void onDestroyView() {
		if (disContactTask != null) {
			disContactTask.cancel(true);
			disContactTask = null;
		}
		if (fileExistTask != null) {
			fileExistTask.cancel(true);
			fileExistTask = null;
		}

		super.onDestroyView();
		getActivity().unregisterReceiver(receiver);
	}

	/**
	 * Only records "isbackup" as true in the preferences and commits it synchronously.
	 */
	protected void backupContacts() {
			SharedPreferences sp = getActivity().getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putBoolean("isbackup", true);
			editor.commit();

    }

	/**
	 * Starts a contacts backup of this phone (the backup-all chain's contacts step); false, and no
	 * backup, when the address book is empty.
	 */
	public static boolean backupContacts(Activity activity) {
		if (!checkContactsExist(activity)) {
			return false;
		}
		UtilityBackupAll.Backupnext(activity.getApplicationContext(), "Contacts");
		return true;
	}

	/** Number of rows the list shows (after the search filter). */
	public int getItemCount() {
		return m_adapter.getCount();
	}

	/**
	 * Passes the current location, the device flag and whether a backup was found to the version
	 * dialog.
	 */
	void showVersionListing() {
		Bundle bnd = new Bundle();
		bnd.putString("drivepath", strSelectedDrivePath);
		bnd.putString("drivename", strSelectedDriveName);
		bnd.putBoolean("ismyphone", isMyPhone);
		bnd.putBoolean("isbackedup", isbackedup);
		showVersionDialog(bnd);
	}

	/**
	 * The adapter's setMode clears the checks, and notifyDataSetChanged redraws the rows with
	 * checkboxes before the action mode starts.
	 */
	void setEditMode() {
		m_adapter.setMode(OrderAdapter.EDIT_MODE);
		bottomBar.setVisibility(View.GONE);

		m_adapter.notifyDataSetChanged();
		getActivity().startActionMode(acCallback);

	}

	/**
	 * Called from onDestroyActionMode. It clears all checks and shows the bottom bar again.
	 */
	void setNonEditMode() {
		m_adapter.setMode(OrderAdapter.NON_EDIT_MODE);
		bottomBar.setVisibility(View.VISIBLE);
		m_adapter.notifyDataSetChanged();

	}

	/**
	 * Clearing the listener makes row taps that arrive after detach do nothing.
	 */
	@Override
	public void onDetach() {
		_act = null;
		super.onDetach();

	}
	/**
	 * Listens for the contacts-backup broadcast, which carries "uploadresult" and
	 * "uploadfilepath".
	 */
	public class ResponseReceiverForContacts extends BroadcastReceiver {

		public static final String ACTION_RESP = "com.dordero.intent.action.ibackup_contact_backup";

		@Override
		public void onReceive(Context context, Intent intent) {
			intent.getStringExtra("uploadresult");
			String strBackuprResult = intent.getStringExtra("uploadresult");
			String strBackupFilePath = intent.getStringExtra("uploadfilepath");
			// A success marks the drive as backed up. The list reloads only when the uploaded path
			// equals the drive path with a trailing "/".
			if (strBackuprResult.equalsIgnoreCase("SUCCESS")) {
				isbackedup = true;
				// backup_time is reset so that showBackupTime falls back to the stored time after
				// the reload.
				if (strBackupFilePath.equalsIgnoreCase(strSelectedDrivePath
						+ "/")) {
					m_adapter.clear();
					backup_time = null;
					disContactTask = new DisplayContactTask(
							ContactListFragment.this);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						disContactTask.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, new Uri[0]);
					}//Execute With Pool Executor
					else {
						disContactTask.execute(new Uri[0]);
					}
				}
			} else {
				// On failure the empty text is set only if no rows are shown, and the placeholder
				// image is hidden either way.
				if (m_adapter.getCount() == 0) {
					textEmpty.setText("No Contacts");
				}
				nocontactImage.setVisibility(View.GONE);
			}
		}

	}
	/**
	 * Returns the first organization whose company is not blank, or "No name" when there is none.
	 */
	private String getOrganisationName(Contact contactDetail) {
		String strOrg = "";
		ArrayList<OrganizationInfo> organzations = contactDetail
				.getOrganizations();

		if (organzations != null) {
			for (int i = 0; i < organzations.size(); i++) {
				OrganizationInfo details = organzations.get(i);
				if (details != null && details.getCompany() != null
						&& !details.getCompany().trim().equalsIgnoreCase("")) {
					strOrg = details.getCompany();
					break;
				}

			}
		}

		if (strOrg != null && !strOrg.trim().equalsIgnoreCase("")) {
			return strOrg;
		} else {
			return "No name";
		}
	}
	/**
	 * Loads contactList in the background from one of three sources. On completion it hands its
	 * result string to onDisplayTaskCompleted.
	 */
	public class DisplayContactTask extends AsyncTask<Uri, Void, Void> {
		private ContactListFragment activity;
		private String strResult = "";

		public String getResult() {
			return strResult;
		}

		private DisplayContactTask(ContactListFragment activity) {
			this.activity = activity;
		}

		@Override
		protected void onPreExecute() {
			activity.myProgressBar.setVisibility(View.VISIBLE);

			// The loading text and disabled buttons appear only when no rows are shown yet, so a
			// reload keeps the old list visible.
			if (m_adapter.isEmpty() == true) {
				activity.textEmpty.setText("Loading...");
				nocontactImage.setVisibility(View.GONE);
				activity.backupButton.setEnabled(false);
				activity.versionButton.setEnabled(false);
			}
		}

		/**
		 * The source is chosen by the share flag, then by device and version. This phone with ""
		 * or "latest" uses the local cache folder, and everything else uses the other-device
		 * download.
		 */
		@Override
		protected Void doInBackground(Uri... params) {
			if (isfromShare != null)
			{
				strResult = fetchContactDetails_Share();
			}
			else
			{
				if (isMyPhone && strversion.equals(""))
				{
					strResult = fetchContactDetails();

				}
				else if (isMyPhone && strversion.equals("latest"))
				{
					strResult = fetchContactDetails();
				}
				else
				{
					strResult = fetchContactDetailsForOtherDevice();
				}
			}
			return null;
		}

		/**
		 * Runs on the UI thread. It resets the empty text and buttons before the result is
		 * handled.
		 */
		@Override
		protected void onPostExecute(Void result) {

			activity.textEmpty.setText("");
			nocontactImage.setVisibility(View.GONE);
			activity.backupButton.setEnabled(true);
			if (isfromShare != null)
			{
				activity.versionButton.setVisibility(View.GONE);
			}
			else
			{
				activity.versionButton.setEnabled(true);
			}
			// onDisplayTaskCompleted reads the result through the disContactTask field, so that
			// field must still refer to this task.
			notifyActivityTaskCompleted();

		}

		private void notifyActivityTaskCompleted() {
			if (null != activity) {
				activity.onDisplayTaskCompleted();
			}

		}

	}

	/**
	 * "SUCCESS" builds the rows and the header. Any other result is matched against known server
	 * messages, and the list then shows "No Contacts" or "Backup in progress...".
	 */
	private void onDisplayTaskCompleted() {
		String result = disContactTask.getResult();
		myProgressBar.setVisibility(View.INVISIBLE);
		if (result.equalsIgnoreCase("SUCCESS")) {
			if (isfromShare != null)
			{
				versionButton.setVisibility(View.GONE);
			}
			else
			{
				versionButton.setEnabled(true);
			}
			// getOrders fills m_orders from contactList and points the adapter at it.
			getOrders();
			if (isfromShare != null && m_adapter.getCount() > 0){
				backup_time_tv.setText(m_adapter.getCount()+" Contact(s) are sahred");
				backup_header.setVisibility(View.VISIBLE);
			}
			// Uses backup_time when it is set, and otherwise the time stored in the preferences.
			showBackupTime(backup_time);

			myProgressBar.setVisibility(View.INVISIBLE);
		} else {
			myProgressBar.setVisibility(View.INVISIBLE);
			// Login failures, a cancelled account, failed authentication and an unconfigured
			// account all clear stored data through Utility.deleteAlldata before the message is
			// shown.
			if (result.equalsIgnoreCase("invalid username or password")
					|| result.equalsIgnoreCase("INVALID PASSWORD")) {
				Utility.deleteAlldata(getActivity());
				Toast.makeText(getActivity().getApplicationContext(),
						R.string.ERROR_PASSWORD_CHANGE, Toast.LENGTH_SHORT)
						.show();
			} else if (result
					.equalsIgnoreCase("you are trying to access a canceled account.")) {
				Utility.deleteAlldata(getActivity());
				Toast.makeText(getActivity().getApplicationContext(),
						R.string.try_to_access_cancelled_account,
						Toast.LENGTH_SHORT).show();
			} else if (result.indexOf("INVALID SERVER ADDRESS") != -1) {
				// A server-address error only starts a background lookup of the new address. This
				// load is not retried.
				getServerThreadCall();

			} else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
				Utility.deleteAlldata(getActivity());
				Utility.showToast(
						getActivity().getApplicationContext(),
						getActivity().getResources().getString(
								R.string.MSG_AUTHEHTICATION_FAILED));

			} else if (result.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")) {
				Utility.deleteAlldata(getActivity());
				Utility.showToast(
						getActivity().getApplicationContext(),
						getActivity().getResources().getString(
								R.string.account_not_yet_configured));

			} else if (result
					.indexOf("Your account is temporarily unavailable") != -1) {
				Utility.showToast(
						getActivity().getApplicationContext(),
						getActivity().getResources().getString(
								R.string.ERROR_ACCOUNT_MAINTENANCE));

			}
			else if (result
					.equalsIgnoreCase("invalid path")) {
				Toast.makeText(getActivity().getApplicationContext(),
						"No contact(s) backed up",
						Toast.LENGTH_SHORT).show();
			}

			else if (!result.equals("")) {
				Toast.makeText(getActivity().getApplicationContext(), result,
						Toast.LENGTH_SHORT).show();
			}
			if (strSelectedDriveName.equalsIgnoreCase("contacts")) {
				textEmpty.setText("No Contacts");
				nocontactImage.setVisibility(View.VISIBLE);
			} else {
				textEmpty.setText("No Contacts");
				nocontactImage.setVisibility(View.VISIBLE);
			}
			SharedPreferences sp = getActivity().getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
			// For this phone, the stored "backupProgressContact" flag replaces the empty text with
			// a progress message while no rows exist.
			if(isMyPhone){
				backupInProgress = sp.getBoolean("backupProgressContact", backupInProgress);
				if(backupInProgress && m_adapter.getCount()==0) {
					textEmpty.setText("Backup in progress...");
					nocontactImage.setVisibility(View.GONE);
				}
			}
		}

	}

	/**
	 * Asks the server whether contacts.xml exists at the selected path. The answer decides whether
	 * DisplayContactTask runs.
	 */
	public class FileExistTask extends AsyncTask<Uri, Void, Void> {
		private ContactListFragment activity;
		private String strResult = "";

		public String getResult() {
			return strResult;
		}

		private FileExistTask(ContactListFragment activity) {
			this.activity = activity;
		}

		@Override
		protected void onPreExecute() {
			activity.myProgressBar.setVisibility(View.VISIBLE);

			if (m_adapter.isEmpty() == true) {
				activity.textEmpty.setText("Loading...");
				activity.nocontactImage.setVisibility(View.GONE);
				activity.backupButton.setEnabled(false);
				activity.versionButton.setEnabled(false);
			}
		}

		/**
		 * Shared lists use the cookie-based request with drive path plus drive name, and all
		 * others use the account credentials.
		 */
		@Override
		protected Void doInBackground(Uri... params) {
			if (isfromShare != null)
			{
				strResult = whetherFileExists_Share();
			}
			else
			{
				strResult = whetherFileExists();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			activity.textEmpty.setText("");
			activity.nocontactImage.setVisibility(View.GONE);
			activity.backupButton.setEnabled(true);
			if (isfromShare != null)
			{
				activity.versionButton.setVisibility(View.GONE);
			}
			else
			{
				activity.versionButton.setEnabled(true);
			}
			notifyActivityTaskCompleted();

		}

		private void notifyActivityTaskCompleted() {
			if (null != activity) {
				activity.onFileExistTaskCompleted();
			}

		}

	}

	/**
	 * Called by FileExistTask after onPostExecute has reset the buttons. The result is read
	 * through fileExistTask, so that field must still hold the finished task.
	 */
	void onFileExistTaskCompleted() {
		myProgressBar.setVisibility(View.INVISIBLE);

		String result = fileExistTask.getResult();
		if (result.equalsIgnoreCase("SUCCESS")) {
			isbackedup = true;
			// The last-modified lookup and the contact download run at the same time. Whichever
			// finishes second makes the backup time visible.
			getLMDforPath();
			disContactTask = new DisplayContactTask(
					ContactListFragment.this);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				disContactTask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, new Uri[0]);
			}//Execute With Pool Executor
			else {
				disContactTask.execute(new Uri[0]);
			}
		} else {
			// An unknown or empty result ends in the "No Contacts" state with the version button
			// disabled.
			isbackedup = false;
			if (result.equalsIgnoreCase("invalid username or password")
					|| result.equalsIgnoreCase("INVALID PASSWORD")) {
				Utility.deleteAlldata(getActivity());
				Toast.makeText(getActivity().getApplicationContext(),
						R.string.ERROR_PASSWORD_CHANGE, Toast.LENGTH_SHORT)
						.show();
			} else if (result.indexOf("INVALID SERVER ADDRESS") != -1) {
				getServerThreadCall();
			} else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
				Utility.deleteAlldata(getActivity());
				Utility.showToast(
						getActivity().getApplicationContext(),
						getActivity().getResources().getString(
								R.string.MSG_AUTHEHTICATION_FAILED));
			} else if (result.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")) {
				Utility.deleteAlldata(getActivity());
				Utility.showToast(
						getActivity().getApplicationContext(),
						getActivity().getResources().getString(
								R.string.account_not_yet_configured));
			} else if (result.equalsIgnoreCase("you are trying to access a canceled account.")) {
				Utility.deleteAlldata(getActivity().getApplicationContext());
				Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.try_to_access_cancelled_account));
			}
			else if (result
					.indexOf("Your account is temporarily unavailable") != -1) {
				Utility.showToast(
						getActivity().getApplicationContext(),
						getActivity().getResources().getString(
								R.string.ERROR_ACCOUNT_MAINTENANCE));

			} else if (result.equalsIgnoreCase("No Internet Connection")) {
				Toast.makeText(getActivity().getApplicationContext(),
						"No Internet Connection",
						Toast.LENGTH_SHORT).show();
			} else {
				if (strSelectedDriveName.equalsIgnoreCase("contacts")) {
					textEmpty.setText("No Contacts");
					nocontactImage.setVisibility(View.VISIBLE);
				} else {
					textEmpty.setText("No Contacts");
					nocontactImage.setVisibility(View.VISIBLE);
				}
				versionButton.setEnabled(false);
				SharedPreferences sp = getActivity().getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
				if(isMyPhone){
					backupInProgress = sp.getBoolean("backupProgressContact", backupInProgress);
					if(backupInProgress && m_adapter.getCount()==0) {
						textEmpty.setText("Backup in progress...");
						nocontactImage.setVisibility(View.GONE);
					}
				}
			}
		}
	}

	/**
	 * Shows "N Contacts backed up on T", where T is the first whitespace-separated token of the
	 * time. For example, "token1 token2" shows "token1". A non-null time must contain at least one
	 * non-blank token.
	 */
	void showBackupTime(String time) {
		SharedPreferences sp = oFragmentActivity.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
		if (time == null) {
			String strBackupTime = sp.getString("backupTime", "");
			// The stored time is only used for this phone's current backup, and only when
			// something was stored.
			if (isMyPhone && strversion.equals("") && (!strBackupTime.equals(""))) {
				StringTokenizer stringTokenizer = new StringTokenizer(
						strBackupTime);
				strBackupTime = stringTokenizer.nextToken();
				backup_time_tv.setText(m_adapter.getCount()+" Contacts backed up on "+strBackupTime);
				backup_header.setVisibility(View.VISIBLE);
			}
		} else {
			StringTokenizer stringTokenizer = new StringTokenizer(time);
			String strBackupTime = "";
			strBackupTime = stringTokenizer.nextToken();
			backup_time_tv.setText(m_adapter.getCount()+" Contacts backed up on "+strBackupTime);
			backup_header.setVisibility(View.VISIBLE);
			SharedPreferences.Editor edit =null;
			// A fresh time is stored under "backupTime" for this phone's current backup, or under
			// "backupTimeForOtherDevice" for another device's current backup. Older versions are
			// never stored.
			if (isMyPhone && strversion.equals(""))
			{
				edit = sp.edit();
				edit.putString("backupTime", time);
				edit.commit();
			}
			if (!isMyPhone && strversion.equals(""))
			{
				edit = sp.edit();
				edit.putString("backupTimeForOtherDevice", time);
				edit.commit();
			}
		}
	}

	/**
	 * Set from the RESTORE_STATUS response header by each Open...Connection helper that reads it,
	 * and checked by the download methods right after the helper returns. It is shared between
	 * calls.
	 */
	private String strRestoreStatus = null;

	/**
	 * Posts the path of contacts.xml under the drive path and returns the "result" value of the
	 * matching entry. It returns "" when the body is empty, the response succeeds without a match,
	 * or the server address changed. An I/O failure returns "No Internet Connection", and other
	 * errors return the parser's error message.
	 */
	public String whetherFileExists() {
		String strResult = "";
		String strUserName = "", strPassword = "", strUrl = "", strPVTKey = "";

		SharedPreferences sp = getActivity().getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
		strUserName = sp.getString("username", "");
		strPassword = sp.getString("password", "");
		strPVTKey = sp.getString("encpassword", "");
		if (strPVTKey != null) {
			if (!strPVTKey.equalsIgnoreCase(""))
				strPVTKey = Utility.getDecryptedPvtKey(getActivity().getApplicationContext(), strPVTKey);
		}
		// The server host comes from the "servername" preference, and the request goes to the
		// file-exists endpoint over HTTPS.
		strUrl = "https://" + sp.getString("servername", "") + "/sc/evs/isFileFolderExists";

		InputStream oInput = null;
		String strPath = strSelectedDrivePath + "/contacts.xml";

		try {
			// Any I/O failure inside the helper, including a certificate setup error, comes back
			// as an IOException with the message "No Internet Connection".
			oInput = OpenHttpConnectionForFileExists(strUrl, strUserName, strPassword, strPath, strPVTKey);

			bout = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = oInput.read(buffer)) >= 0) {
				bout.write(buffer, 0, len);
			}
			byte[] b = bout.toByteArray();
			String strres = new String(b, "UTF-8");
			// A blank body returns "" before any parsing. onFileExistTaskCompleted then shows the
			// no-contacts state.
			if (strres.trim().equals("")) {
				return strResult;
			}
			XmlResponseHandler oParser = new XmlResponseHandler(8, getActivity().getApplicationContext());
			oParser.parseString(strres);
			String strResponse = oParser.getResult();
			// XmlResponseHandler mode 8 is used here as in the other calls. "SUCCESS" means the
			// item list holds the path entries to search.
			if (strResponse.equalsIgnoreCase("SUCCESS")) {
				ArrayList<Hashtable<String, String>> alFileList = oParser.getItems();
				Hashtable<String, String> oHashtable = null;
				// the first entry of the list is not a file entry
				for (int i = 0; i < alFileList.size(); i++) {
					oHashtable = alFileList.get(i);
					if (i != 0) {
						if (oHashtable.get("path").equals(strSelectedDrivePath + "/contacts.xml"))
						{
							return oHashtable.get("result");
						}
					}

				}
			} else if (strResponse.indexOf("INVALID SERVER ADDRESS") != -1) {
				// The server lookup runs in the background while this call returns "", so the
				// caller treats it as not found.
				getServerThreadCall();
			} else {
				strResult = oParser.getErrorMessage();
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			// This exact text is what onFileExistTaskCompleted matches to show its no-connection
			// toast.
			strResult = "No Internet Connection";
		} finally {
			if (oInput != null) {
				try {
					oInput.close();
				} catch (IOException e) {
				}
			}
		}

		return strResult;

	}

	/**
	 * Same check as whetherFileExists, but authenticated with the stored share cookie against the
	 * share server. The path joins drive path and drive name with no separator, and the result
	 * defaults to the no-connection message.
	 */
	private String whetherFileExists_Share() {
		String strResult = "No Internet Connection";
		String strCookie = "", strUrl = "", SHARE_EVSSERVER = "";

		SharedPreferences sp = getActivity().getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
		strCookie = sp.getString("sharecookie", "");
		SHARE_EVSSERVER = sp.getString("shareevsserver", "");
		strUrl = "https://" + SHARE_EVSSERVER + "/sc/evs/isFileFolderExists";

		InputStream oInput = null;
		ByteArrayOutputStream oOutputStream = null;
		// For example, drive path "/s/" and name "x" give "/s/x/contacts.xml".
		String strPath = strSelectedDrivePath + strSelectedDriveName + "/contacts.xml";

		try {
			oInput = OpenHttpConnectionForFileExistsWithCookie(strUrl, strCookie, strPath);

			oOutputStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = oInput.read(buffer)) >= 0) {
				oOutputStream.write(buffer, 0, len);
			}
			byte[] b = oOutputStream.toByteArray();
			String strres = new String(b, "UTF-8");
			if (strres.trim().equals("")) {
				return strResult = "";
			}
			XmlResponseHandler oParser = new XmlResponseHandler(8, getActivity().getApplicationContext());
			oParser.parseString(strres);
			String strResponse = oParser.getResult();
			if (strResponse.equalsIgnoreCase("SUCCESS")) {
				ArrayList<Hashtable<String, String>> alFileList = oParser.getItems();
				Hashtable<String, String> oHashtable = null;
				for (int i = 0; i < alFileList.size(); i++) {
					oHashtable = alFileList.get(i);
					if (i != 0) {
						if (oHashtable.get("path").equals(strSelectedDrivePath + strSelectedDriveName + "/contacts.xml")) {
							return strResult = oHashtable.get("result");
						}
					}
				}
				// A successful response with no matching entry returns "".
				strResult = "";
			} else if (strResponse.indexOf("INVALID SERVER ADDRESS") != -1) {
				getServerThreadCall();
				strResult = "";
			} else {
				strResult = oParser.getErrorMessage();
				return strResult;
			}
		} catch (ClientProtocolException e) {
			return strResult = "Protocol not working(401 Unauthorised.) ";
		} catch (IOException e) {
			return strResult;
		} catch (Exception e) {

		}finally
		{
			try
			{
				oInput.close();
				oOutputStream.close();
			}
			catch (Exception e) {

			}
		}

		return strResult;

	}

	// This function is used to create FILE EXISTS connection
	private InputStream OpenHttpConnectionForFileExists(String strURL, String strUserName, String strPassword, String strPath, String strPVTKey) throws IOException {
		// Builds a form body of uid, pwd and p, and adds pvtkey only when a key is present. The
		// request is a gzip-accepting POST over HTTPS with the client-certificate socket factory.
		InputStream in = null;
		DataOutputStream dos = null;
		try {
			if (strPVTKey == null) {
				strPVTKey = "";
			}
			// URLEncoder encodes each value, so a path like "/a b" is sent as "%2Fa+b".
			String urlParameters = "uid=" + URLEncoder.encode(strUserName, "UTF-8")
					+ "&pwd=" + URLEncoder.encode(strPassword, "UTF-8")
					+ "&p=" + URLEncoder.encode(strPath, "UTF-8");
			if(!strPVTKey.equals("")) {
				urlParameters = urlParameters + "&pvtkey=" + URLEncoder.encode(strPVTKey, "UTF-8");
			}
			URL url = new URL(strURL);
			HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();


			// Certificate and key-store failures become IOExceptions, and the outer catch then
			// replaces their message with "No Internet Connection".
			try {
				urlConnection.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(getActivity().getApplicationContext()));
			} catch (CertificateException e) {
				throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}


			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Accept-Encoding", "gzip");
			urlConnection.setUseCaches(false);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			dos = new DataOutputStream((urlConnection.getOutputStream()));
			dos.writeBytes(urlParameters);
			dos.flush();
			dos.close();
			dos = null;
			// The header is read before the body stream is opened. A missing header becomes "" so
			// that later equalsIgnoreCase calls do not see null.
			strRestoreStatus = urlConnection.getHeaderField("RESTORE_STATUS");
			if (strRestoreStatus == null) {
				strRestoreStatus = "";
			}
			in = urlConnection.getInputStream();
			// A gzip-encoded response is unwrapped here, so callers always read plain bytes.
			String strEncoding = urlConnection.getContentEncoding();
			if (strEncoding != null && strEncoding.equalsIgnoreCase("gzip")) {
				in = new GZIPInputStream(in);
			}
		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			throw new IOException("No Internet Connection");
		} 
		return in;
	}

	/**
	 * Cookie-authenticated variant of the exists request. It sends only the path and does not read
	 * RESTORE_STATUS.
	 */
	private InputStream OpenHttpConnectionForFileExistsWithCookie(String strURL, String strCookie, String strPath) throws IOException {
		InputStream in = null;
		DataOutputStream dos = null;
		try {
			String encodedData = "p=" + URLEncoder.encode(strPath, "UTF-8");
			URL url = new URL(strURL);
			HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();


			try {
				urlConnection.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(getActivity().getApplicationContext()));
			} catch (CertificateException e) {
				throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}


			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Cookie", strCookie);
			urlConnection.setRequestProperty("Accept-Encoding", "gzip");
			urlConnection.setUseCaches(false);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			dos = new DataOutputStream((urlConnection.getOutputStream()));
			dos.writeBytes(encodedData);
			dos.flush();
			dos.close();
			dos = null;
			in = urlConnection.getInputStream();
			String strEncoding = urlConnection.getContentEncoding();
			if (strEncoding != null && strEncoding.equalsIgnoreCase("gzip")) {
				in = new GZIPInputStream(in);
			}
		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			throw new IOException("No Internet Connection");
		}

		return in;
	}

	/**
	 * Looks up the account's server address on a new thread using the stored username and
	 * password. It returns at once, and nothing waits for the lookup.
	 */
	private void getServerThreadCall() {

		Runnable oBR = new Runnable() {

			@Override
			public void run() {
				String strUsername = "";
				String strPassword = "";

				SharedPreferences sp = getActivity().getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
				strUsername = sp.getString("username", "");
				strPassword = sp.getString("password", "");

				AccountLoginHelper.fetchServerAddress(strUsername, strPassword, mContext);

			}
		};
		Thread oThread = new Thread(oBR);
		oThread.start();

	}

	/**
	 * Implemented by the host activity. It receives the tapped Contact with the version string,
	 * the device flag, the drive path and whether the list came from a share.
	 */
	public interface OnContactListItemSelectedListener {
		public void onContactListItemSelected(Contact contactDetail,
				String strImage, Boolean isMyDevice, String strPath, boolean isFromShare);
	}

	OnContactListItemSelectedListener _act;

	@Override
	public void onAttach(Activity activity) {
		// The cast fails with ClassCastException if the host does not implement the listener. The
		// activity and its application context are kept for later dialogs and permission checks.
		_act = (OnContactListItemSelectedListener) activity;
		super.onAttach(activity);
		oFragmentActivity=(FragmentActivity) activity;
		mContext=activity.getApplicationContext();
	}

	/**
	 * Backs the ListView with rows of [display name, id string, contactList index]. Checks are
	 * kept in bCheckedList keyed by the id column, not by position, so they survive filtering.
	 */
	private class OrderAdapter extends BaseAdapter implements Filterable {

		static final int EDIT_MODE = 1, NON_EDIT_MODE = 0;
		int _mode;
		private LayoutInflater inflater;
		ContactsFilter contactsFilter = new ContactsFilter();
		private ArrayList<ArrayList<String>> items;

		/**
		 * A key's presence is what marks a row as checked, and removing the key unchecks it. The
		 * Boolean value is always true.
		 */
		HashMap<Long, Boolean> bCheckedList;

		public OrderAdapter(Context context,
				ArrayList<ArrayList<String>> oItems, int mode) {

			setList(oItems);
			_mode = mode;
			bCheckedList = new HashMap<Long, Boolean>();
			inflater = (LayoutInflater) getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public Filter getFilter() {
			return contactsFilter;
		}

		/**
		 * Also invalidates the options menu, so every data change refreshes the menu too.
		 */
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			ActivityCompat.invalidateOptionsMenu(getActivity());
		}

		void clear() {
			items.clear();
			bCheckedList.clear();
			notifyDataSetChanged();
		}

		boolean isItEditMode() {
			return _mode == EDIT_MODE;
		}

		/**
		 * Every mode switch drops all checks, in both directions.
		 */
		void setMode(int mode) {
			_mode = mode;
			bCheckedList.clear();
		}

		@Override
		public int getCount() {

			return items.size();
		}

		ArrayList<ArrayList<String>> getList() {
			return items;
		}

		void setList(ArrayList<ArrayList<String>> list) {
			items = list;
		}

		@Override
		public Object getItem(int position) {

			return items.get(position);
		}

		/**
		 * Parses column 1 as a long. A null or non-numeric id gives 0, so all such rows share the
		 * single check key 0.
		 */
		@Override
		public long getItemId(int position) {
			ArrayList<String> listOfElements = (ArrayList<String>) getItem(position);
			String stringId = listOfElements.get(1);
			long id = 0;
			if (stringId != null) {
				try {
					id = Long.parseLong(stringId);
				} catch (NumberFormatException ne) {
					// Do Nothing with this excpetion.
				}
			}
			return id;
		}

		/**
		 * Inflates a fresh row view on each call. The checkbox is shown only in edit mode, ticked
		 * when the row's id is in bCheckedList.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holdertemp;
			View vi = convertView;
			{
				holdertemp = new ViewHolder();
				vi = inflater.inflate(R.layout.contactdata, null);
				holdertemp.tt = (TextView) vi.findViewById(R.id.listdata);
				holdertemp.checkBox = (CheckBox) vi.findViewById(R.id.checkBox1);
				vi.setTag(holdertemp);
			}
			ViewHolder holder = (ViewHolder) vi.getTag();
			ArrayList<String> list = (ArrayList<String>) getItem(position);
			if (items != null && items.size() > 0) {
				String value = (list.get(0).toString());
				holder.tt.clearComposingText();
				holder.tt.setTextKeepState(value);
			}
			if (isItEditMode()) {
				holder.checkBox.setVisibility(View.VISIBLE);
				holder.checkBox.setChecked(bCheckedList
						.containsKey(getItemId(position)));

			} else {
				holder.checkBox.setVisibility(View.GONE);
			}
			return vi;
		}

	}

	private static class ViewHolder {
		CheckBox checkBox;
		TextView tt;
	}

	/**
	 * Case-insensitive substring match on the display name over the full m_orders list. For
	 * example, "DESK" matches a row named "front desk".
	 */
	private class ContactsFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence charSequence) {
			String prefix = charSequence.toString();
			FilterResults filterResults = new FilterResults();
			ArrayList<ArrayList<String>> filteredList = new ArrayList<ArrayList<String>>();

			if (m_orders == null) {
				filterResults.values = m_orders;
				return filterResults;
			}
			// A blank or whitespace-only query returns the full m_orders list itself, not a copy.
			if (prefix.trim().equals("")) {
				filterResults.values = m_orders;
			} else {
				for (int i = 0; i < m_orders.size(); i++) {
					ArrayList<String> list = m_orders.get(i);
					String contactAddress = list.get(0);
					if (contactAddress.toLowerCase().contains(
							prefix.toLowerCase())) {

						filteredList.add(list);
					}
				}
				filterResults.values = filteredList;
			}

			return filterResults;
		}

		@Override
		protected void publishResults(CharSequence charSequence,
				FilterResults filterResults) {

			// The empty text shows "No contacts found" when the result is null or has no rows, and
			// is cleared otherwise.
			if (filterResults != null && filterResults.values != null) {
				ArrayList<ArrayList<String>> liveList = (ArrayList<ArrayList<String>>) filterResults.values;
				// The adapter is pointed at the filtered list, while m_orders keeps all rows.
				// selectAll therefore acts only on the rows that are shown.
				m_adapter.setList(liveList);
				m_adapter.notifyDataSetChanged();
				if (liveList.size() < 1) {
					textEmpty.setText("No contacts found");
				} else {
					textEmpty.setText("");
				}
			} else {
				textEmpty.setText("No contacts found");
			}
		}
	}

	/**
	 * Shows VersionsDialogFragment under the shared "dialog" tag with the given bundle.
	 * IllegalStateException from the transaction is caught and printed.
	 */
	void showVersionDialog(Bundle activity) {
		try {
			Fragment prev = getFragmentManager().findFragmentByTag(
					"dialog");

			VersionsDialogFragment newFragment = VersionsDialogFragment
					.newInstance(activity);
			if (prev != null && prev instanceof VersionsDialogFragment) {
				if (newFragment.getDialog() != null
						&& newFragment.getDialog().isShowing()) {
					getFragmentManager().beginTransaction().remove(newFragment)
							.commit();
					FragmentTransaction ftr = getFragmentManager()
							.beginTransaction();

					ftr.add(newFragment, "dialog");
					ftr.commit();
				}
			} else {
				newFragment = VersionsDialogFragment
						.newInstance(activity);
				FragmentTransaction ft = getFragmentManager()
						.beginTransaction();

				ft.add(newFragment, "dialog");
				ft.commit();
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}
    /**
     * Any fragment under the "dialog" tag is detached in the same transaction that shows the
     * chooser.
     */
    void showExportDialog(Bundle args)
    {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.detach(prev);
        }

        // Create and show the dialog.
        ShareChooserFragment newFragment = new ShareChooserFragment();
        newFragment.setArguments(args);
        // Request code 4000 marks this fragment as the chooser's target, and the chooser reports
        // the pick through startShare.
        newFragment.setTargetFragment(this, 4000);
        newFragment.show(ft, "dialog");
    }
	/**
	 * Keeps the chosen intent so onShareReady can attach the exported file. The export runs unless
	 * the chosen component's package equals the one literal checked here.
	 */
	@Override
	public void startShare(Intent mailIntent) {
		removeExportDialog();
		imageReturnedIntent = mailIntent;
		if (!imageReturnedIntent.getComponent().getPackageName().equalsIgnoreCase("com.dordero.android.idrivesync.sdcard"))
		{
			launchShareTask();
		}
	}

	/**
	 * Dismisses the progress dialog and shows the restored toast. A NullPointerException after
	 * detach is ignored.
	 */
	@Override
	public void onTaskFinished() {
		removeContactDialog();
		try {
			Utility.showToast(getActivity().getApplicationContext(), "Contacts restored");
		}
		catch(NullPointerException oNullPointerException)
		{
			
		}

	}

	public void removeExportDialog()
	{
		try
		{
			DialogFragment voiceDialog = (DialogFragment)getFragmentManager().findFragmentByTag("dialog");
			if(voiceDialog!=null)
				voiceDialog.dismiss();
		}
		catch(Exception e)
		{
		}
	}
	public void removeContactDialog()
	{
		try
		{
			DialogFragment voiceDialog = (DialogFragment)getFragmentManager().findFragmentByTag("dialog");
			if(voiceDialog!=null)
				voiceDialog.dismiss();
		}
		catch(Exception e)
		{
		}
	}
	/**
	 * Called when ExportTask finishes. On success it attaches the exported file through
	 * FileProvider, fills subject and body, and starts the stored intent, and otherwise it shows a
	 * failure toast.
	 */
	@Override
	public void onShareReady() {

		removeContactDialog();

		if (shareContactsTask.success == true)
		{
			// The authority is the package name plus ".provider", which must match the provider
			// declared for this app.
			Uri uri = FileProvider.getUriForFile(getActivity().getApplicationContext(), getActivity().getApplicationContext().getPackageName() + ".provider", new File(shareContactsTask.getPath()));
			imageReturnedIntent.putExtra(Intent.EXTRA_STREAM, uri);
			SharedPreferences sp = getActivity().getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
			String Firstname = sp.getString("firstname", "");
			String Lastname = sp.getString("lastname", "");
			// The subject uses the stored first and last name, or the username when both are
			// empty.
			if (Firstname.equalsIgnoreCase("") && Lastname.equalsIgnoreCase("")) {
				String username = sp.getString("username", "");
				imageReturnedIntent.putExtra(Intent.EXTRA_SUBJECT,username+" shared files with you");
			} else {
				imageReturnedIntent.putExtra(Intent.EXTRA_SUBJECT, Firstname + " " + Lastname + " shared files with you");
			}

			// The body is the HTML asset with $USERNAME$ filled in, converted to styled text.
			String strMailData = generateMailContentContactShare_template(getActivity().getApplicationContext());
			imageReturnedIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(strMailData));

			startActivity(imageReturnedIntent);
		}
		else
		{
			Utility.showToast(getActivity().getApplicationContext(), "Unable to share contacts");
		}
	}

	/**
	 * Stores the last-modified value as backup_time when the lookup succeeds. It is shown now only
	 * if rows exist, and otherwise onDisplayTaskCompleted shows it later.
	 */
	@Override
	public void onFileFolderDetailsTaskCompleted() {
		if(fileFolderDetailsTask.getResult().equalsIgnoreCase("SUCCESS"))
		{
			backup_time = fileFolderDetailsTask.getLmd();
			if (m_adapter.getCount() >0){
				showBackupTime(backup_time);
			}

		}
	}

	/**
	 * Rebuilds m_orders from contactList and points the adapter at it. It does nothing unless the
	 * "configstatus" preference is "set". Any exception only dismisses the "dialog" fragment.
	 */
	private void getOrders() {
		try {

			SharedPreferences sp = getActivity().getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
			String strConfigStatus = sp.getString("configstatus", "");
			// m_orders gets a new list object, and ContactsFilter reads the field, so later
			// searches see these rows.
			if(strConfigStatus.equalsIgnoreCase("set"))
			{
				m_orders = new ArrayList<ArrayList<String>>();
				String strname;
				int i = 0;
				if (contactList != null && contactList.size() >0)
				{
					strTotalFiles = Integer.toString(contactList.size());

					Object contactId = null;
					while (i < contactList.size())
					{
						Object oo =contactList.get(i);
						Contact oc =(Contact)oo;
						strname = oc.displayName;
						// Without a display name, the name is built from the given, middle and
						// family names, each followed by a space. For example, given "A" and
						// family "B" give "A B ". When all are null the organization name is used.
						if (strname == null || strname.equals("")) {
							if(oc.getGivenName() != null) {
								strname = oc.getGivenName() + " ";
							} else {
								strname = "";
							}
							if(oc.getMiddleName() != null) {
								strname += oc.getMiddleName() + " ";
							}
							if(oc.getFamilyName() != null) {
								strname += oc.getFamilyName() + " ";
							}
							if(strname == null || strname.equals("")) {
								strname = getOrganisationName(oc);
							}
						}
						ArrayList<String> oItem = new ArrayList<String>();
						oItem.add(0, strname);
						try
						{
							// The id column is the nickname parsed as a long, for example "42". If
							// parsing fails the note is used, and a null note becomes the text
							// "null".
							contactId = Long.parseLong(oc.getNickname()) + "";
						}
						catch(Exception e)
						{
							contactId=oc.getNote();
						}
						oItem.add(1, contactId + "");
						// Each row is [display name, id string, index into contactList]. The index
						// travels with the row object through filtering, so a click on a filtered
						// row still resolves to the right Contact.
						oItem.add(2, i + "");
						m_orders.add(i, oItem);
						i++;

					}
				}
					Thread.sleep(2000);
					removeDialog(0);

				// Swapping in the new list also drops any filtered list the adapter held.
				m_adapter.setList(m_orders);
				m_adapter.notifyDataSetChanged();
			}
		} catch (SQLException e) {

			removeDialog(0);

		} catch (Exception e) {
			removeDialog(0);
		}
	}
	private ArrayList<Contact> contactList = null;

	/**
	 * Reads this phone's contacts.xml from the app's external contact folder, downloading it when
	 * the file is missing or parses to nothing. It returns "SUCCESS" only for a non-empty contact
	 * list and deletes the file afterwards.
	 */
	private String fetchContactDetails() {
		String strResponse = "";
		// Turning "latest" into "" makes downloadContactXML write into the same contact folder
		// that this method parses.
		if(strversion.equalsIgnoreCase("latest"))
			strversion = "";
		contactList = new ArrayList<Contact>();
		ContactXmlParser phoneReader = new ContactXmlParser(
				getActivity().getApplicationContext(), false);
		root = Environment.getExternalStorageDirectory();
		// The cache lives under Android/data/<package>/contact on external storage.
		File folder = new File(root.getAbsolutePath() + "/Android/data/" + getActivity().getApplication().getPackageName() + "/contact");
		if (!folder.exists())
			folder.mkdirs();

		 // When the folder cannot be created, the handler shows the mount toast on the UI thread
		 // and the empty result leads to "No Contacts".
		 if (!folder.isDirectory())
		 {
            Message oMessage = handler.obtainMessage();
            handler.sendMessage(oMessage);
		 return "";
		 }
		 // The .nomedia file keeps media scanners out of this folder. Failure to create it is only
		 // printed.
		 File nomedia=new File(folder,".nomedia"); 
	     if(!nomedia.exists()) try { 
	    	 nomedia.createNewFile(); 
	     } catch 
	     (IOException e) {
	    	 	e.printStackTrace();
	        } 

		String resultPath = folder + "/contacts.xml";
		File resultFile = new File(resultPath);
		// A file left in the cache is parsed first. A null contact list there triggers a fresh
		// download into the same path.
		if (resultFile.exists()) {
			phoneReader.parseFile(resultFile);
			contactList = phoneReader.getContacts();
			if (contactList == null) {
				String strRestoreStatus = downloadContactXML(
						"contacts.xml", strSelectedDrivePath, strversion,
						"");
				if (strRestoreStatus.equalsIgnoreCase("SUCCESS")) {
					resultFile = new File(resultPath);
					try {
						phoneReader.parseFile(resultFile);

					} catch (Exception e) {

					}
				}
			}
		} else {
			String strRestoreStatus = downloadContactXML(
					"contacts.xml", strSelectedDrivePath, strversion,
					"");
			if (strRestoreStatus.equalsIgnoreCase("SUCCESS")) {
				resultFile = new File(resultPath);
				try {
					phoneReader.parseFile(resultFile);

				} catch (Exception e) {

				}
			}
		}
		// The final list always comes from the parser, whichever branch ran. An empty list leaves
		// the result "", which the caller shows as no contacts.
		contactList = phoneReader.getContacts();
		if (contactList != null && contactList.size() > 0) {
			strResponse = "SUCCESS";
		}

		// The downloaded file is removed after parsing, so the next load always downloads again
		// unless a file is already there.
		resultFile = new File(resultPath);
		resultFile.delete();
		return strResponse;
	}

	/**
	 * Downloads contacts.xml for another device or an older version into contact/other, parses it,
	 * and deletes it. A download error string is returned unchanged, and a parsed but empty list
	 * returns "".
	 */
	private String fetchContactDetailsForOtherDevice() {
		String resultPath = "";
		String strResult = downloadContactXML("contacts.xml",
				strSelectedDrivePath, strversion, "");
		if (strResult.equalsIgnoreCase("SUCCESS")) {
			contactList = new ArrayList<Contact>();
			ContactXmlParser phoneReader = new ContactXmlParser(
					getActivity().getApplicationContext(), false);
			root = Environment.getExternalStorageDirectory();
			 // downloadContactXML writes here too, because either the device is not this phone or
			 // a version is set.
			 File folder = new File(root.getAbsolutePath() + "/Android/data/" + getActivity().getApplication().getPackageName() + "/contact/other");
			if (!folder.exists())
				folder.mkdirs();
			File nomedia=new File(folder,".nomedia"); 
		     if(!nomedia.exists()) try { 
		    	 nomedia.createNewFile(); 
		     } catch 
		     (IOException e) {
		    	 	e.printStackTrace();
		        } 
			resultPath = folder + "/contacts.xml";
			File resultFile = new File(resultPath);
			try {
				phoneReader.parseFile(resultFile);

			} catch (Exception e) {

			}
			contactList = phoneReader.getContacts();
			if (contactList != null && contactList.size() > 0) {
				strResult = "SUCCESS";
			} else {
				strResult = "";
			}

		}
		new File(resultPath).delete();
		return strResult;
	}

	/**
	 * Same flow as the other-device load, but the download uses the share cookie and the path is
	 * drive path plus drive name.
	 */
	private String fetchContactDetails_Share() {
		String resultPath = "";
		// The error string from the download is returned unchanged when it is not "SUCCESS", so
		// onDisplayTaskCompleted can match it.
		String strRestoreStatus = downloadContactXML_Share(
				"contacts.xml", strSelectedDrivePath + strSelectedDriveName, strversion);

		if (strRestoreStatus.equalsIgnoreCase("SUCCESS")) {
			contactList = new ArrayList<Contact>();
			ContactXmlParser phoneReader = new ContactXmlParser(
					getActivity().getApplicationContext(), false);
			root = Environment.getExternalStorageDirectory();
			 File folder = new File(root.getAbsolutePath() + "/Android/data/" + getActivity().getApplication().getPackageName() + "/contact/other");
			if (!folder.exists())
				folder.mkdirs();
			if (!folder.isDirectory()) {
                Message oMessage = handler.obtainMessage();
                handler.sendMessage(oMessage);
			 return "";
			}
			 File nomedia=new File(folder,".nomedia"); 
		     if(!nomedia.exists()) try { 
		    	 nomedia.createNewFile(); 
		     } catch 
		     (IOException e) {
		    	 	e.printStackTrace();
		        } 
			resultPath = folder + "/contacts.xml";
			File resultFile = new File(resultPath);
			try {
				phoneReader.parseFile(resultFile);

			} catch (Exception e) {

			}
			contactList = phoneReader.getContacts();
			if(contactList != null && contactList.size() > 0) {
				strRestoreStatus = "SUCCESS";
			} else {
				strRestoreStatus = "";
			}

		}
		new File(resultPath).delete();
		return strRestoreStatus;

	}

	private String getXmlContentAsString(String filePath) {
		File file = new File(filePath);
		String strContent = "";
		BufferedInputStream bis = null;
		try {
			bis = new BufferedInputStream(new FileInputStream(file));
			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = bis.read(buffer)) != -1) {
				strContent = strContent + new String(buffer, 0, len);
			}
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
				}
			}
		}
		return strContent;
	}

	private ByteArrayOutputStream bout;

	public void showOptionsDialogFromListing(int nId) {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.detach(prev);
		}
		// Create and show the progress dialog.
        ContactRestoreDialog contactDialogFragment = new ContactRestoreDialog(nId, null);
		contactDialogFragment.showFor(ft, "dialog", ContactListFragment.this);

	}

    public void showContactDialog(int nId, Bundle args) {
        try {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            Fragment prev = getFragmentManager().findFragmentByTag("dialog");
            if (prev != null) {
                ft.detach(prev);
            }
            // Create and show the dialog.
            ContactRestoreDialog newFragment = new ContactRestoreDialog(nId, this);
            if (args != null) {
                newFragment.setArguments(args);
            }
            newFragment.show(getFragmentManager(), "dialog");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void removeDialog(int nId) {
        try {
            DialogFragment voiceDialog = (DialogFragment)getFragmentManager().findFragmentByTag("dialog");
            if(voiceDialog!=null)
                voiceDialog.dismiss();
        }
        catch(Exception e)
        {
        }
    }


	private ArrayList sortListAlphabetical(ArrayList<Contact> alList) {
		if (alList != null) {
			Contact firstContact = null;
			Contact secondContact = null;
			for (int i = 0; i < alList.size(); i++) {
				if (i < alList.size() - 1) {
					for (int j = (i + 1); j < alList.size(); j++) {
						firstContact = alList.get(i);
						String firstName = getDisplayname(firstContact);
						secondContact = alList.get(j);
						String secondName = getDisplayname(secondContact);
						int nResult = secondName
								.compareToIgnoreCase(firstName);
						if (nResult < 0) {
							alList.remove(j);
							alList.add(j, firstContact);
							alList.remove(i);
							alList.add(i, secondContact);

						}
					}
				}
			}
		}
		return alList;
	}

	private String getDisplayname(Contact cd) {
		String strDisplayName = "";

		if (cd.getGivenName() != null && cd.getGivenName().trim().length() > 0) {
			strDisplayName = cd.getGivenName().trim();
		}
		if (cd.getFamilyName() != null
				&& cd.getFamilyName().trim().length() > 0) {
			strDisplayName += " " + cd.getFamilyName().trim();
		}
		if (cd.getMiddleName() != null && cd.getMiddleName().trim().length() > 0) {
			strDisplayName += " " + cd.getMiddleName().trim();
		}
		if (strDisplayName.trim().length() == 0) {
			if (strDisplayName.trim().length() == 0) {
				if (cd.getPhoneNumbers() != null) {
					ArrayList<PhoneNumber> alPhones = cd.getPhoneNumbers();
					for (int i = 0; i < alPhones.size()
							&& strDisplayName.trim().length() == 0; i++) {
						PhoneNumber oPhoneDetails = alPhones.get(i);
						if (oPhoneDetails.getNumber() != null
								&& oPhoneDetails.getNumber().trim().length() > 0) {
							strDisplayName = oPhoneDetails.getNumber().trim();
						}
					}
				}
			}
			if (strDisplayName.trim().length() == 0) {
				if (cd.getEmailAddresses() != null) {
					ArrayList<EmailEntry> alPhones = cd.getEmailAddresses();
					for (int i = 0; i < alPhones.size()
							&& strDisplayName.trim().length() == 0; i++) {
						EmailEntry oEmailDetails = alPhones.get(i);
						if (oEmailDetails.getAddress() != null
								&& oEmailDetails.getAddress().trim().length() > 0) {
							strDisplayName = oEmailDetails.getAddress().trim();
						}
					}
				}
			}
		}
		if (strDisplayName.trim().length() == 0) {
			strDisplayName = "Unknown";
		}
		return strDisplayName;
	}

	/**
	 * Cookie-authenticated download request that sends the path and version and asks for gzip. It
	 * also records RESTORE_STATUS for the caller.
	 */
	private InputStream OpenHttpConnectionForPrivateXMLDownload_Share(
			String strURL, String strCookie, String fileUrl, String strVersion,
			Long filesize, String encValue) throws IOException {
		InputStream in = null;
		DataOutputStream dos = null;
		try {
			String param = "p=" + URLEncoder.encode(fileUrl, "UTF-8")
					+ "&version=" + URLEncoder.encode(strVersion, "UTF-8");
			URL url = new URL(strURL);
			HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();

			try {
				urlConnection.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(getActivity().getApplicationContext()));
			} catch (CertificateException e) {
				throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}


			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded" + ";charset=" + "UTF-8");
			// The range starts at filesize, which is the size of an existing temp file or 0, and
			// ends at the passed value, which is "" from the only caller.
			urlConnection.setRequestProperty("Range", "bytes=" + filesize + "-"
					+ encValue);
			urlConnection.setRequestProperty("Cookie", strCookie);
			urlConnection.setRequestProperty("Accept-Encoding", "gzip");
			urlConnection.setUseCaches(false);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			dos = new DataOutputStream((urlConnection.getOutputStream()));
			dos.writeBytes(param);
			dos.flush();
			dos.close();
			dos = null;
			strRestoreStatus = urlConnection.getHeaderField("RESTORE_STATUS");
			if (strRestoreStatus == null) {
				strRestoreStatus = "";
			}
			int contentLength = 0;
			if (filesize == 0) {
				contentLength = urlConnection.getContentLength();
			} else {
				contentLength = (int) (urlConnection.getContentLength()
						+ (long) filesize);
			}
			in = urlConnection.getInputStream();
			String strEncoding = urlConnection.getContentEncoding();
			if (strEncoding != null && strEncoding.equalsIgnoreCase("gzip")) {
				in = new GZIPInputStream(in);
			}

		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			throw new IOException("No Internet Connection");
		}

		return in;
	}

	/**
	 * Downloads a shared contacts file into contact/other and returns "SUCCESS", or one of a fixed
	 * set of error messages. On error the server's XML error body is parsed instead of being
	 * saved.
	 */
	private String downloadContactXML_Share(String fileName, String fileUrl,
			String strVersion) {

		String strString = "";

		root = Environment.getExternalStorageDirectory();
		 File folder = new File(root.getAbsolutePath() + "/Android/data/" + getActivity().getApplication().getPackageName() + "/contact/other");
		if (!folder.exists()) {
			folder.mkdirs();
		}
		SharedPreferences sp = getActivity().getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
		String SHARE_EVSSERVER = sp.getString("shareevsserver", "");
		String strCookie = sp.getString("sharecookie", "");
		String strUrl = "https://" + SHARE_EVSSERVER + "/evs/downloadFile";
		InputStream in = null;
		FileOutputStream oFos = null;
		Long filesize = new Long(0);
		try {
			// A favtempfile.file already in the folder sets the range start to its size. Otherwise
			// the range starts at 0.
			String fileshare = folder + "/favtempfile.file";
			File tempfile = new File(fileshare);
			if (tempfile.exists()) {
				String strSize = Utility.getFileSize(fileshare);
				filesize = Long.parseLong(strSize);
			}
			// Joins the path and file name with exactly one "/". For example, "/s/x" and "/s/x/"
			// both give "/s/x/contacts.xml".
			if (fileUrl.endsWith("/")) {
				fileUrl = fileUrl + fileName;
			} else {
				fileUrl = fileUrl + "/" + fileName;
			}
			in = OpenHttpConnectionForPrivateXMLDownload_Share(strUrl,
					strCookie, fileUrl, strVersion, filesize, "");
			BufferedInputStream bin = new BufferedInputStream(in);
			// RESTORE_STATUS was set by the connection helper just before. "ERROR" means the body
			// is an XML error message, not file content.
			if (strRestoreStatus.equalsIgnoreCase("ERROR")) {
				ByteArrayOutputStream oOutputStream = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int len = 0;
				while ((len = in.read(buffer)) >= 0) {
					oOutputStream.write(buffer, 0, len);
				}
				byte[] b = oOutputStream.toByteArray();
				String strres = new String(b, "UTF-8");
				if (strres.trim().equals("")) {
					return strString = "Server not responding";
				}
				XmlResponseHandler oParser = new XmlResponseHandler(8, getActivity().getApplicationContext());
				oParser.parseString(strres);
				if (oParser.getErrorMessage().equalsIgnoreCase("invalid username or password")) {
					strString = "Enter a valid username/email or password to access your account";
				} else if (oParser.getErrorMessage().indexOf("INVALID SERVER ADDRESS") != -1) {
					getServerThreadCall();

				} else {
					strString = oParser.getErrorMessage();
				}
				return strString;
			}

			else {
				// Writes the body to folder/fileName, replacing any earlier file of that name.
				try {
					oFos = new FileOutputStream(folder + "/" + fileName);
				} catch (Exception e) {
				}
				byte[] buffer = new byte[1024];
				int len = 0;
				while ((len = bin.read(buffer)) > 0) {
					oFos.write(buffer, 0, len);
				}
				in.close();
				bin.close();
				oFos.close();
			}

		} catch (ClientProtocolException e) {
			return strString = "Protocol not working(401 Unauthorised.) ";
		} catch (MalformedURLException e) {
			return strString = "Invalid Url";
		} catch (ProtocolException e) {
			return strString = ("Protocol not working(2000 Connection failed.) ");
		} catch (FileNotFoundException e) {
			return strString = ("Unable to download the file");
		} catch (Exception e) {
			return strString = ("Operation failed.Try again.");
		} finally {
			try {
				in.close();
				oFos.close();
			} catch (Exception eee) {
			}

		}
		// This is reached only when no exception and no ERROR status occurred.
		strString = "SUCCESS";
		return strString;
	}

	/**
	 * Downloads contacts.xml with the account credentials into the folder chosen by isMyPhone and
	 * strversion. It returns "SUCCESS" after the file is written, "" on a folder failure or a
	 * changed server address, and otherwise a readable error message.
	 */
	private String downloadContactXML(String fileName, String fileUrl,
			String strVersion, String encValue) {
		String strString = "";
		root = Environment.getExternalStorageDirectory();
		 File folder;
		// This phone's current backup goes into the contact folder, and every other case goes into
		// contact/other. Each fetch method parses from the matching folder.
		if (isMyPhone && strversion.equals(""))
		{
			folder = new File(root.getAbsolutePath() + "/Android/data/" + getActivity().getApplication().getPackageName()
					+ "/contact");
		}
		else
		{
			 folder = new File(root.getAbsolutePath() + "/Android/data/" + getActivity().getApplication().getPackageName()
					+ "/contact/other");
		}
		if (!folder.exists()) {
			folder.mkdirs();
		}
		// When external storage cannot hold the folder, the handler shows the mount toast and ""
		// is returned, so nothing is parsed.
		if (!folder.isDirectory()) {
			try
			{
                Message oMessage = handler.obtainMessage();
                handler.sendMessage(oMessage);
			}
			catch(Exception oException)
			{
				oException.printStackTrace();
			}
			return "";
		}
		SharedPreferences sp = getActivity().getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
		String strUsername = sp.getString("username", "");
		String strPassword = sp.getString("password", "");
		String strPVTKey = sp.getString("encpassword", "");
		String strUrl = "https://" + sp.getString("servername", "") + "/evs/downloadFile";
		if (strPVTKey != null) {
			if (!strPVTKey.equalsIgnoreCase(""))
				strPVTKey = Utility.getDecryptedPvtKey(getActivity().getApplicationContext(), strPVTKey);
		}
		InputStream in = null;
		FileOutputStream oFos = null;
		try {
			in = OpenHttpConnectionForPrivateXMLDownload(strUrl, strUsername,
					strPassword, fileName, fileUrl, strVersion, strPVTKey);
			BufferedInputStream bin = new BufferedInputStream(in);

			// The RESTORE_STATUS value set by OpenHttpConnectionForPrivateXMLDownload decides
			// whether the body is an error XML or the file itself.
			if (strRestoreStatus.equalsIgnoreCase("ERROR"))

			{
				ByteArrayOutputStream oOutputStream = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int len = 0;
				while ((len = in.read(buffer)) >= 0) {
					oOutputStream.write(buffer, 0, len);
				}
				byte[] b = oOutputStream.toByteArray();
				String strres = new String(b, "UTF-8");
				if (strres.trim().equals("")) {
					return strString = "Server not responding";
				}
				XmlResponseHandler oParser = new XmlResponseHandler(8, getActivity().getApplicationContext());
				oParser.parseString(strres);
				if (oParser.getErrorMessage().equalsIgnoreCase(
						"invalid username or password")) {
					strString = "Enter a valid username/email or password to access your account";

				} else if (oParser.getErrorMessage().indexOf(
						"INVALID SERVER ADDRESS") != -1) {
					getServerThreadCall();
				} else {
					strString = oParser.getErrorMessage();
				}
				return strString;

			}

			else {
				// An end-of-stream read returns -1, which ends the loop. The streams are closed
				// again in finally, where failures are ignored.
				try {
					oFos = new FileOutputStream(folder + "/" + fileName);
				} catch (Exception e) {
				}
				byte[] buffer = new byte[1024];
				int len = 0;

				while ((len = bin.read(buffer)) > 0) {
					oFos.write(buffer, 0, len);

				}
				in.close();
				bin.close();
				oFos.close();

			}

		} catch (ClientProtocolException e) {
			// Each exception type maps to a fixed message that onDisplayTaskCompleted shows as a
			// toast when it matches no known server error.
			return strString = "Protocol not working(401 Unauthorised.) ";
		} catch (MalformedURLException e) {
			return strString = "Invalid Url";
		} catch (ProtocolException e) {
			return strString = ("Protocol not working(2000 Connection failed.) ");
		} catch (FileNotFoundException e) {
			return strString = ("Unable to download the file");
		} catch (Exception e) {
			return strString = ("Operation failed.Try again.");
		} finally {
			try {
				in.close();
				oFos.close();
			} catch (Exception eee) {

			}

		}
		strString = "SUCCESS";
		return strString;
	}

	// This function is used to create PrivateXML download connection
	private InputStream OpenHttpConnectionForPrivateXMLDownload(String strURL,
			String strUserName, String strPassword, String fileName,
			String path, String version, String encValue) throws IOException {
		InputStream in = null;
		DataOutputStream dos = null;
		try {
			if (encValue == null) {
				encValue = "";
			}
			// The file path is sent as path/fileName. For example, "/a" and "contacts.xml" give p
			// "/a/contacts.xml", encoded as "%2Fa%2Fcontacts.xml". iscontacts is always "yes".
			String param = "uid=" + URLEncoder.encode(strUserName, "UTF-8")
					+ "&pwd="+ URLEncoder.encode(strPassword, "UTF-8")
					+ "&p="+ URLEncoder.encode(path + "/" + fileName, "UTF-8")
					+ "&version="+ URLEncoder.encode(version, "UTF-8")
					+ "&iscontacts="+ URLEncoder.encode("yes", "UTF-8");

			// The key parameter is sent only when a decrypted key exists, the same rule as in the
			// exists request.
			if(!encValue.equals("")) {
				param = param + "&pvtkey="+ URLEncoder.encode(encValue, "UTF-8");
			}
			
			URL url = new URL(strURL);
			HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
			try {
				urlConnection.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(getActivity().getApplicationContext()));
			} catch (CertificateException e) {
				throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}

			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded" + ";charset=" + "UTF-8");
			urlConnection.setRequestProperty("Accept-Encoding", "gzip");
			urlConnection.setUseCaches(false);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			dos = new DataOutputStream(urlConnection.getOutputStream());
			dos.writeBytes(param);
			dos.flush();
			dos.close();
			dos = null;
			// The header is read before the body, and the download caller checks this field
			// immediately after this method returns.
			strRestoreStatus = urlConnection.getHeaderField("RESTORE_STATUS");
			if (strRestoreStatus == null) {
				strRestoreStatus = "";

			}
			in = urlConnection.getInputStream();
			String strEncoding = urlConnection.getContentEncoding();
			if (strEncoding != null && strEncoding.equalsIgnoreCase("gzip")) {
				in = new GZIPInputStream(in);
			}
		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			throw new IOException("No Internet Connection");
		}
		return in;
	}





	/**
	 * Reads a text asset line by line. Line breaks are dropped, which suits the HTML template. An
	 * I/O error returns whatever was read so far.
	 */
	private static String readAssetFile(String file, Context context) {
		StringBuilder buf = new StringBuilder();
		InputStream json = null;
		try {
			json = context.getAssets().open(file);

			BufferedReader in = new BufferedReader(new InputStreamReader(json));
			String str;
			while ((str = in.readLine()) != null) {
				buf.append(str);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (json != null) {
				try {
					json.close();
				} catch (IOException e) {
				}
			}
		}

		return buf.toString();
	}

	private static String getUsername(Context context) {
		SharedPreferences sharedPreferences = context.getSharedPreferences(
				"IBackupPrefFile", Context.MODE_PRIVATE);
		return sharedPreferences.getString("username", "");
	}

	/**
	 * String.replace swaps every occurrence of $USERNAME$ with the stored username, which is empty
	 * when no username is stored.
	 */
	private static String generateMailContentContactShare_template(Context context) {
		String template =readAssetFile("contactshare.html", context);
		String user = getUsername(context);
		return template.replace("$USERNAME$", "" + user);
	}


	private IntentFilter filter;


	/**
	 * Safe to call before onCreateView, returning 0 while no adapter exists. Afterwards it counts
	 * the rows currently shown, which may be filtered.
	 */
	public int numberListItems()
	{
		if (m_adapter == null)
		{
			return 0;
		}
		else
		{
			return m_adapter.getCount();
		}
	}

	private TextView textEmpty = null;
	private ImageView nocontactImage = null;
	/**
	 * Set when the file-exists check or an upload succeeds. It is passed to the version dialog.
	 */
	public Boolean isbackedup =false;

	private ContactsRestoreTask restoreContactsTask;

	private ExportTask shareContactsTask;

	/**
	 * Holds one flag per contactList entry at the moment restore or share starts. The tasks take
	 * it together with contactList, so the indexes line up.
	 */
	private ArrayList<Boolean> selectedList;

	public DisplayContactTask disContactTask = null;
	public FileExistTask fileExistTask = null;
	public FileFolderDetailsTask fileFolderDetailsTask;
	private String encValue = "";
	private final String NO_CONTACTS = "No contacts found";

	/**
	 * Builds one flag per row of m_orders, in contactList order. It is keyed by each row's item
	 * id, so it does not depend on the current filter.
	 */
	public void generateSelectedList()
	{
		selectedList = new ArrayList<Boolean>();
		for (int i = 0; i < m_orders.size(); i++)
		{
			long id = 0;
			try {
				id = Long.parseLong(m_orders.get(i).get(1));
			} catch (NumberFormatException ne) {
			}
			selectedList.add(m_adapter.bCheckedList.containsKey(id));
		}
	}

	/**
	 * Adds the id of every shown row to the checks. Rows hidden by the search stay as they were.
	 * mode must be open.
	 */
	public void selectAll()
	{
		for (int i = 0; i < m_adapter.getCount(); i++)
		{
			m_adapter.bCheckedList.put(m_adapter.getItemId(i), true);
		}
		m_adapter.notifyDataSetChanged();
		mode.invalidate();
	}

	/**
	 * Clears every check, including those on rows hidden by the filter.
	 */
	private void deSelectAll()
	{
		m_adapter.bCheckedList.clear();
		m_adapter.notifyDataSetChanged();
		mode.invalidate();
	}

	/**
	 * Order matters here. The selection is snapshotted before the action mode is hidden, because
	 * ending the mode clears bCheckedList. The progress dialog with id 5 is shown before the task
	 * starts.
	 */
	public void launchRestoreTask(boolean bNewFolder)
	{
		removeContactDialog();
		generateSelectedList();
		hideActionMode();
		showContactDialog(5, null);
		// The last constructor flag tells the restore task whether the list came from a share.
		if (isfromShare != null)
		{
			restoreContactsTask = new ContactsRestoreTask(this, getActivity(),
					bNewFolder, selectedList, contactList, strversion,
					isMyPhone, strSelectedDrivePath, true);
		}
		else
		{
			restoreContactsTask = new ContactsRestoreTask(this, getActivity(),
					bNewFolder, selectedList, contactList, strversion,
					isMyPhone, strSelectedDrivePath, false);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			restoreContactsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					new Void[0]);
		}//Execute With Pool Executor
		else {
			restoreContactsTask.execute(new Void[0]);
		}
	}


	/**
	 * Uses the same snapshot-before-hide order as restore, with progress dialog id 3. ExportTask
	 * reports back through onShareReady.
	 */
	public void launchShareTask()
	{
		generateSelectedList();
		hideActionMode();
		showContactDialog(3, null);
		shareContactsTask = new ExportTask(getActivity(), this,
				selectedList, contactList, strversion, isMyPhone);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			shareContactsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					new Void[0]);
		}//Execute With Pool Executor
		else {
			shareContactsTask.execute(new Void[0]);
		}

	}

	/**
	 * Cancelling a dialog stops any restore or export task that has been started.
	 */
	@Override
	public void onCancel(DialogInterface dialog)
	{
		cancelRestoreContactTask();
	}

	void cancelRestoreContactTask()
	{
		if (restoreContactsTask != null)
		{
			restoreContactsTask.cancel(true);
		}
		if (shareContactsTask != null)
		{
			shareContactsTask.cancel(true);
		}
	}

    /**
     * Created with the constructing thread's looper. Background loads post an empty message here
     * so that the mount-storage toast is shown on that thread.
     */
    private final Handler handler = new Handler(){
        @Override
        public void handleMessage(android.os.Message msg) {
            Toast.makeText(getActivity(), "Mount the SDCard", Toast.LENGTH_LONG).show();
        }
    };
}
