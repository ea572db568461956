/*
 * Shows the SMS conversations held in a backup, one list row per thread, and writes selected
 * threads back into the device SMS provider. onCreateView reads stored credentials and the
 * fragment arguments, then starts one of three AsyncTask loaders chosen by isMyPhone, strversion
 * and isfromShare. Each loader downloads or reads an XML backup, parses it into lists of SMSInfo
 * and installs a new OrderAdapter. Selection lives in adapter.bCheckedList and is driven by the
 * contextual action mode. The restore action checks for a SIM, permissions and the default SMS app
 * before RestoreSMSTask inserts the messages and posts progress notifications. Backup reads the
 * provider into the shared threadId, msgCount and smsList fields, and createXML turns them into
 * sms.xml.
 */
package com.dordero.android.ibackup.activity.sms;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.Telephony.Sms;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.dordero.android.ibackup.activity.FileListActivity;
import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.phone.FileFolderDetailsTask;
import com.dordero.android.ibackup.activity.util.Utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class SMSListFragment extends Fragment implements FileFolderDetailsTask.FileFolderDetailsTaskInterface {
	ListView listView = null;
	/**
	 * Static, so every instance shares the last activity passed to onAttach; the adapter, the
	 * loaders, restore and the notifications all use it as their Context.
	 */
	static MySMSActivity act;
	/**
	 * Null until a loader's onPostExecute builds it, and each later load replaces it; setEditMode
	 * checks for null, but the click handlers and checkForBackupDetails assume a load has
	 * finished.
	 */
	public OrderAdapter adapter;
	String strSelectedDriveName="";
	private String strSelectedDrivePath = "";
	private ViewGroup backupHeader;
	private TextView backupText;
	private String backup_time="";
	/**
	 * Read from the "ismyphone" argument; together with strversion it picks the loader in
	 * onCreateView and the download path inside the loaders.
	 */
	private boolean isMyPhone = false;
	/**
	 * An empty string selects a loader without a version; the value "0" makes ListWithVersionTask
	 * fetch with an empty version through getXML. Any other value is sent as the server's version
	 * parameter.
	 */
	private String strversion = "";
	private Button restoreButton = null;
	private Button versionButton = null;
	private ProgressBar progressBar = null;
	private String userName = "";
	private String password = "";
	private String strEvsServerName;
	private static final String ERROR="ERROR";
	private static final String SUCCESS="SUCCESS";
	private static final String NO_VERSION="NO FILE VERSIONS FOUND";
	/**
	 * Compared in setNonEditMode against ERROR and NO_VERSION to decide whether the version button
	 * comes back after action mode ends.
	 */
	private String verBtnVisibility;
	/**
	 * Stored encrypted in preferences and decrypted in onCreateView; sent as "pvtkey" only when
	 * non-empty.
	 */
	private String strEncPass = "";
	private TextView emptyList;
	private ImageView noCalllog_image = null;
	/**
	 * Running count of messages handled across all threads of one restore; RestoreSMSTask resets
	 * it, and restore increments it for every message, including those skipped as duplicates.
	 */
	private int smsrestorecount=0;
	/**
	 * Total number of messages in the selected threads, counted before any insert so
	 * progressUpdate can compute a percentage.
	 */
	private int smsTotalrestorecount=0;
	String defaultSmsApp = "";
	/**
	 * Zero-based index of the thread being restored, shown in the progress notification as the
	 * first number of "n/total".
	 */
	private int smsrestorethreadcount=0;
	private int smsTotalthreadrestorecount=0;
	private String isfromShare;
	/**
	 * Requested as one batch under request code 219; checkStoragePermissions tests only the two
	 * storage permissions and READ_SMS when deciding whether to ask.
	 */
	private String[] storagePermissions = {Manifest.permission.READ_EXTERNAL_STORAGE,
										Manifest.permission.WRITE_EXTERNAL_STORAGE,
										Manifest.permission.READ_SMS,Manifest.permission.WRITE_SMS};
	/**
	 * Set in onRequestPermissionsResult when a denial comes back without a rationale to show;
	 * afterwards hasStoragePermissionsForSave opens the settings dialog instead of requesting
	 * again.
	 */
	private Boolean neverAskAgainClickedForStorage = false;
	private Boolean hasStoragePermissionsForSave = true;
	public ArrayList<String> missingPermissions = new ArrayList<String>();
	private Dialog dialogForOpenSettings=null;
	private TextView textDialogSettings;

	/**
	 * A no-argument Handler binds to the looper of the thread that builds the fragment, so the
	 * loaders can post an empty message from their background threads and the toast still shows on
	 * that thread.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Toast.makeText(getActivity(), "Mount the SDCard", Toast.LENGTH_LONG).show();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is the ACTION_CHANGE_DEFAULT request made in smsRestoreClicked. RESULT_OK
		// means the user made this app the default SMS app, so the restore goes ahead; any other
		// result only shows a toast and restores nothing.
		if (requestCode == 1) {

			if (resultCode == Activity.RESULT_OK) {
				selectedMessages();
			} else {
				Utility.showToast(getActivity().getApplicationContext(),getResources().getString(R.string.mesg_revert_to_restoresms));

			}
		}
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
		final Bundle extras = getArguments();

		// Mode 0 is MODE_PRIVATE. The defaults are the fields' current values, so a missing key
		// leaves userName and password at "" and strEvsServerName at null.
		SharedPreferences sp1 = getActivity().getSharedPreferences("IBackupPrefFile", 0);
		userName = sp1.getString("username", userName);
		password = sp1.getString("password", password);
		strEvsServerName = sp1.getString("servername", strEvsServerName);

		strEncPass = sp1.getString("encpassword", "");

		// Only a non-empty stored value is decrypted; otherwise strEncPass stays "" and no pvtkey
		// is sent.
		if (strEncPass != null && !strEncPass.equalsIgnoreCase("")) {
			strEncPass = Utility.getDecryptedPvtKey(getActivity().getApplicationContext(),strEncPass);
		}

		// The caller must supply a "version" argument: strversion is dereferenced below, and a
		// missing key would make it null.
		if (extras != null) {
			strSelectedDrivePath = extras.getString("drivepath");
			strSelectedDriveName = extras.getString("drivename");
			strversion = extras.getString("version");
			isMyPhone = extras.getBoolean("ismyphone", isMyPhone);
			backup_time = extras.getString("backup_time");
			isfromShare = extras.getString("isfromShare");
		}

		View view = inflater.inflate(R.layout.sms, container, false);

		restoreButton = (Button) view.findViewById(R.id.id_restore);
		emptyList =(TextView) view.findViewById(R.id.empty);
		listView = (ListView) view.findViewById(R.id.mysmslist);
		noCalllog_image = (ImageView) view.findViewById(R.id.nocontact_image);

		restoreButton.setEnabled(true);
		restoreButton.setText("Restore");
		restoreButton.setVisibility(View.GONE);

		backupHeader = (ViewGroup) view.findViewById(R.id.id_backup_header_sms);
		backupHeader.setVisibility(View.GONE);
		backupText = (TextView) view.findViewById(R.id.id_backup_time_sms);
		progressBar = (ProgressBar) view.findViewById(R.id.title_progress_bar);
		versionButton = (Button) view.findViewById(R.id.id_version);
		versionButton.setEnabled(true);
		versionButton.setClickable(true);
		// Any non-null isfromShare marks a shared view, and shared backups have no version dialog.
		if(isfromShare != null)
		{
			versionButton.setVisibility(view.GONE);
		}
		
		versionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showVersionDialog(extras);
			}
		});
		// Built with the static act, so onAttach must already have run. It is reused each time
		// permissions are denied for good.
		dialogForOpenSettings= new Dialog(act);
		dialogForOpenSettings.setContentView(R.layout.permission_open_settings_dialog);
		textDialogSettings = dialogForOpenSettings.findViewById(R.id.textView);
		// The four branches are a full table. Own phone without version gives
		// ListWithoutVersionTask; any non-empty version gives ListWithVersionTask. Another device
		// without version gives the share loader when isfromShare is set, otherwise
		// ListWithoutVersionTask, which then branches on isMyPhone itself.
		if (isMyPhone && strversion.equals("")) {
			ListWithoutVersionTask listNoVer = new ListWithoutVersionTask();
			listNoVer.execute();
		} else if (isMyPhone && !strversion.equals("")) {
			ListWithVersionTask listldr1 = new ListWithVersionTask();
			listldr1.execute();
		} else if (!isMyPhone && strversion.equals("")) {
			if(isfromShare != null) {
				ListWithoutVersionTask_Share listNoVerShare = new ListWithoutVersionTask_Share();
				listNoVerShare.execute();
			}
			else {
				ListWithoutVersionTask listNoVer = new ListWithoutVersionTask();
				listNoVer.execute();
			}
		} else if (!isMyPhone && !strversion.equals("")) {
			ListWithVersionTask listldr1 = new ListWithVersionTask();
			listldr1.execute();
		}

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View view,
					int position, long id1) {

				// While action mode is open, a long press toggles the row like a click. Row ids
				// are positions, because ArrayAdapter.getItemId returns the position. invalidate
				// makes onPrepareActionMode recount the "N selected" title.
				CheckBox cb = (CheckBox) view.findViewById(R.id.checkBox1);
				if (isActionModeShowing()) {
					if (cb.isChecked()) {
						adapter.bCheckedList.remove(id1);
						cb.setChecked(false);
					} else {
						adapter.bCheckedList.put(id1, true);
						cb.setChecked(true);
					}
					mode.invalidate();
					return false;
				}
				// Starts action mode through smsEditCallBack. The check that follows toggles the
				// pressed row only if onCreateActionMode has set mode by then. Returning true
				// consumes the long press, so no item click follows it.
				setEditMode();
				if (isActionModeShowing()) {
					if (cb.isChecked()) {
						adapter.bCheckedList.remove(id1);
						cb.setChecked(false);
					} else {
						adapter.bCheckedList.put(id1, true);
						cb.setChecked(true);
					}
					mode.invalidate();
				}
				return true;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,long id) {
				// With action mode open a tap toggles selection. Otherwise the thread's messages
				// go to the host activity through m_Threadlistener.
				if (isActionModeShowing()) {
					CheckBox cb = (CheckBox) v.findViewById(R.id.checkBox1);
					if (cb.isChecked()) {
						adapter.bCheckedList.remove(id);
						cb.setChecked(false);
					} else {
						adapter.bCheckedList.put(id, true);
						cb.setChecked(true);
					}
					mode.invalidate();

				} 
				else 
				{
					// The cast needs the parser to have built each thread as an ArrayList; getItem
					// returns the same list object the loader produced.
					ArrayList<SMSInfo> ad=(ArrayList<SMSInfo>) adapter.getItem(position);
					m_Threadlistener.onSMSThreadClick(ad);
				}
			}
		});
		return view;
	}
	/**
	 * Detaches any fragment already tagged "dialog" in the same transaction, so only one version
	 * dialog is on screen. The fragment's own arguments go to SMSVersionFragment.
	 */
	public void showVersionDialog(Bundle extras) 
	{
		  FragmentTransaction ft = getFragmentManager().beginTransaction();
	       Fragment prev = getFragmentManager().findFragmentByTag("dialog");
	       if (prev != null) 
	       {
	           ft.detach(prev);
	       }
	       SMSVersionFragment dialogFragment = new SMSVersionFragment(getActivity());
	       dialogFragment.setArguments(extras);
	       dialogFragment.show(ft, "dialog");  
	} 

	/**
	 * Implemented by the host activity, which onAttach casts to this type; it receives the
	 * messages of a tapped thread.
	 */
	public interface SMSThreadClickListener { 

		public void onSMSThreadClick(ArrayList<SMSInfo> smsInfo);
	}

	SMSThreadClickListener m_Threadlistener;

	/**
	 * The ampersand is replaced first, so the entities added by the later replacements are not
	 * escaped twice. Example: a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. Single quotes stay as
	 * they are, because every attribute here is written in double quotes. A null input returns
	 * null, which string concatenation then writes as "null".
	 */
	private static String escapeXmlAttr(String value) {
		if (value == null)
			return null;
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Builds one SMSThread element per entry of threadId, with the matching msgCount entry from
	 * the shared field, and places under it every message whose thread id matches. It then saves
	 * the text to external storage and starts SMSBackupService. The XML string is returned even if
	 * the write fails.
	 */
	private String createXML(List<Map<Integer, SMSInfo>> smsList,List<String> threadId,String timeZone) throws IllegalArgumentException,IllegalStateException
	{
		// Sized at 64K characters up front to limit regrowth; it still grows past that as needed.
		StringBuffer buff=new StringBuffer(65536);
		buff.append("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>");
		buff.append("\n");
		buff.append("<Conversations>");
		buff.append("\n");

		for(int i=0;i<threadId.size();i++)
		{
			buff.append("<SMSThread threadId=\""+threadId.get(i)+"\" msgCount=\""+msgCount.get(i)+"\">");
			buff.append("\n");

			// Each thread scans the whole message list, so the work is threads times messages.
			// Every map holds one entry whose key equals its index in smsList, because Backup
			// clears smsList, adds one map per message and uses the counter j as the key. That is
			// why map.get(l) finds the message.
			for(int l=0;l<smsList.size();l++)
			{
				Map<Integer, SMSInfo> map=smsList.get(l);
				if(map != null)
				{
					SMSInfo mSmsInfo=map.get(l);
					// Both sides are parsed as ints, so "07" and "7" would match. A non-numeric
					// thread id throws NumberFormatException, which leaves this method.
					if(Integer.parseInt(threadId.get(i)) == Integer.parseInt(mSmsInfo.getThreadId()))
					{
						// Bodies that span lines have each newline turned into a space, so
						// "hi\nthere" is stored as "hi there". split drops trailing empty strings,
						// so "hi\n" counts as one line and keeps its newline.
						if(mSmsInfo.getBody().split("\n").length>1)
						{
							String newBody = escapeXmlAttr(mSmsInfo.getBody().replaceAll("\n", " "));
							buff.append(
									"<SMS eventid=\"" + mSmsInfo.getEventID() + "\" address=\"" + escapeXmlAttr(mSmsInfo.getAddress())
											+ "\" body=\"" + newBody + "\" type=\"" + mSmsInfo.getType() + "\" status=\""
											+ mSmsInfo.getStatus() + "\" read=\"" + mSmsInfo.getRead() + "\" date=\""
											+ mSmsInfo.getDate() + "\"/>");
							buff.append("\n");
						}
						else
						{

							buff.append("<SMS eventid=\""+mSmsInfo.getEventID()+"\" address=\""+escapeXmlAttr(mSmsInfo.getAddress())+"\" body=\""+escapeXmlAttr(mSmsInfo.getBody())+"\" type=\""+mSmsInfo.getType()+"\" status=\""+mSmsInfo.getStatus()+"\" read=\""+mSmsInfo.getRead()+"\" date=\""
									+ mSmsInfo.getDate() + "\"/>");
							buff.append("\n");
						}
					}
				}
			}
			buff.append("</SMSThread>");
			buff.append("\n");
		}
		buff.append("</Conversations>");

		// Any failure from here to startService is printed and swallowed, so the caller cannot
		// tell whether the file was written or the service started.
		try {
			File appDir = Environment.getExternalStorageDirectory();
			File SMS_DIR = new File(appDir.getAbsolutePath() + "/Android/data/"
							+ SMSListFragment.this.getActivity().getApplication().getPackageName() + "/sms");
			if (!SMS_DIR.exists()) {
				SMS_DIR.mkdirs();
			}

			// Overwrites the previous sms.xml each time, and the service gets the absolute path in
			// the "filename" extra.
			FileWriter fileWriter = new FileWriter(SMS_DIR + "/" + "sms" + ".xml");
			fileWriter.write(buff.toString());
			fileWriter.flush();
			fileWriter.close();
			Intent i1 = new Intent(getActivity(), SMSBackupService.class);

			i1.putExtra("filename", SMS_DIR + "/" + "sms" + ".xml");

			getActivity().startService(i1);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return buff.toString();
	}

	/**
	 * Parallel lists filled by Backup: index i of msgCount holds the provider's msg_count for
	 * thread threadId.get(i).
	 */
	List<String> threadId;
	Map<Integer,SMSInfo> map;
	List<String> msgCount;
	SMSInfo mSmsInfo;
	/**
	 * Holds one single-entry map per message; Backup clears it before refilling and createXML
	 * reads it.
	 */
	private List<Map<Integer,SMSInfo>> smsList= new ArrayList<Map<Integer,SMSInfo>>();

	/**
	 * Reads an sms.xml backup with DOM and returns one list of SMSInfo per SMSThread element, in
	 * document order. FileNotFoundException escapes because the file is opened before the try. Any
	 * later failure is printed and ends parsing early, so the caller gets only the threads built
	 * so far.
	 */
	public static List<List<SMSInfo>> parseXML(File file) throws FileNotFoundException
	{
		FileInputStream fis = new FileInputStream(file);
		InputSource is = new InputSource(fis);
		List<List<SMSInfo>> smsListStage=new ArrayList<List<SMSInfo>>();
		Document doc;
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
			String timeZ=null;
			try {
				// Optional block: the value of the last Zone child of any Timezone element wins.
				// Any failure is ignored and leaves timeZ null. The result is copied onto every
				// message.
				NodeList tz = doc.getElementsByTagName("Timezone");
				for(int k=0;k<tz.getLength();k++)
				{
					Node node1 = (Node) tz.item(k);
					NodeList childNodes1 = node1.getChildNodes();
					for(int kk=0;kk<childNodes1.getLength();kk++)
					{
						Node node2 = (Node) childNodes1.item(kk);
						String name=node2.getNodeName();
						if(name.equalsIgnoreCase("Zone"))
						{
							timeZ=node2.getAttributes().getNamedItem("value").getNodeValue();
						}
					}

				}
			} catch(Exception e)
			{

			}
			NodeList list = doc.getElementsByTagName("SMSThread");
			for (int i = 0; i < list.getLength(); i++)
			{
				Node contactNode = (Node) list.item(i);
				NamedNodeMap nnm = contactNode.getAttributes();
				// threadId, msgCount and each SMS attribute read without a null check must be
				// present; a missing one throws NullPointerException into the outer catch.
				Node item2 = nnm.getNamedItem("threadId");
				Node item3= nnm.getNamedItem("msgCount");
				String name="";
				String threadId=item2.getNodeValue();
				String msgCount=item3.getNodeValue();
				NodeList childNodes = contactNode.getChildNodes();
				List<SMSInfo> smsList1=new ArrayList<SMSInfo>();

				for (int j = 0; j < childNodes.getLength(); j++)
				{
					Node node = (Node) childNodes.item(j);
					name=node.getNodeName();
					if (name.equalsIgnoreCase("SMS"))
					{
						SMSInfo sms=new SMSInfo();
						NamedNodeMap inm = node.getAttributes();
						Node item4 = inm.getNamedItem("eventid");
						String eventId=item4.getNodeValue();
						sms.setEventID(eventId);
						sms.setThreadId(threadId);
						Node item5 = inm.getNamedItem("address");
						String address="";
						// An empty address, or the literal text "null" that createXML writes for a
						// null address, is shown as "Unknown".
						if(item5.getNodeValue() == null || "".equals(item5.getNodeValue()) || "null".equalsIgnoreCase(item5.getNodeValue()))
						{
							address="Unknown";
						}
						else
						{
							address = item5.getNodeValue();
						}

						sms.setAddress(address);
						Node item6 = inm.getNamedItem("body");
						String  body=item6.getNodeValue();
						sms.setBody(body);
						Node item7 = inm.getNamedItem("type");
						String  type= item7.getNodeValue();
						sms.setType(type);
						Node item8 = inm.getNamedItem("status");
						String  status=item8.getNodeValue();
						sms.setStatus(status);
						Node item9 = inm.getNamedItem("read");
						String  read= item9.getNodeValue();
						sms.setRead(read);
						Node item10 = inm.getNamedItem("date");
						String  date = item10.getNodeValue();
						sms.setDate(date);
						// displayname and sdate are optional and keep the SMSInfo defaults when
						// absent; getView prefers them over a contact lookup and over formatting
						// the raw date.
						if(inm.getNamedItem("displayname")!=null)
						{
							Node item11 = inm.getNamedItem("displayname");
							String  dispname= item11.getNodeValue();
							sms.setDisplayName(dispname);
						}
						if(inm.getNamedItem("sdate")!=null)
						{
							Node item11 = inm.getNamedItem("sdate");
							String  sdate= item11.getNodeValue();
							sms.setsDate(sdate);
						}

						sms.setTimeZone(timeZ);
						smsList1.add(sms);
					}
				}

				smsListStage.add(smsList1);
			}

		} catch (Exception e)
		{
			e.printStackTrace();
		} finally
		{
			try {
				// Closed in finally, so the stream is released whether parsing succeeded or not.
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return smsListStage;
	}

	/**
	 * Each item is one thread's list of messages; getView shows the first message of the list.
	 * bCheckedList is keyed by item id, which for ArrayAdapter is the position, and the key being
	 * present means the row is selected. currentMode switches the checkboxes on and off.
	 */
	public class OrderAdapter extends ArrayAdapter<List<SMSInfo>> implements Filterable {
		private ArrayList<ArrayList<String>> items;
		private LayoutInflater inflater;
		List<List<SMSInfo>> list;
		HashMap<Long, Boolean> bCheckedList;
		static final int NON_EDIT_MODE = 0;
		static final int EDIT_MODE = 1;
		int currentMode;

		public OrderAdapter(Context context, int resource,
				List<List<SMSInfo>> objects) {
			// The same objects list is given to ArrayAdapter and kept in list, so getCount and
			// getItem agree as long as the list is not replaced.
			super(context, resource, objects);
			setList(objects);
			bCheckedList = new HashMap<Long, Boolean>();
			inflater = (LayoutInflater) act
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			list = objects;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			// Also invalidates the activity's options menu, so menu items reflect the new data or
			// selection.
			ActivityCompat.invalidateOptionsMenu(act);
		}

		@Override
		public void clear() {
			items.clear();
			bCheckedList.clear();
			this.notifyDataSetChanged();
		}

		boolean isItEditMode() {
			return currentMode == EDIT_MODE;
		}

		/**
		 * Every mode change clears the selection, so entering or leaving edit mode always starts
		 * with nothing checked.
		 */
		void setMode(int mode) {
			currentMode = mode;
			bCheckedList.clear();
		}

		@Override
		public int getCount() {
			return list.size();
		}
		
		/**
		 * Sums the thread sizes: threads of 3 and 5 messages give 8. Used for the "SMS backed up"
		 * and "SMS are shared" header texts.
		 */
		int getTotalSmsCount()
		{
			int smsCount=0;
			for (List<SMSInfo> l : list)
			{
				smsCount +=l.size();
			}
			return smsCount;
		}

		ArrayList<ArrayList<String>> getList() {
			return items;
		}

		void setList(List<List<SMSInfo>> objects) {
			list = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			View v = convertView;

			// Recycles row views through ViewHolder, so each lookup of the title, date and
			// checkbox happens only once per inflated row.
			if (v == null) {
				holder = new ViewHolder();
				v = inflater.inflate(R.layout.smsdata, null);
				holder.title = (TextView) v.findViewById(R.id.listdata);
				holder.date = (TextView) v.findViewById(R.id.date);
				holder.checkBox = (CheckBox) v.findViewById(R.id.checkBox1);
				v.setTag(holder);
			} else {
				holder = ((ViewHolder) v.getTag());
			}

			getItem(position);
			if(list !=null && list.size()>0 && position <list.size())
			{
			  String strContactName="";
			  String strDisplayName="";
			  String strDate;
			  try
			  {
			    // Any failure here, such as an empty thread whose get(0) throws, leaves the name
			    // fields empty and the date as "", so the row falls back to the other sources
			    // below.
			    strContactName = list.get(position).get(0).address;
			    strDisplayName=list.get(position).get(0).displayName;
			    strDate = list.get(position).get(0).sDate;
			  }
			  catch(Exception ex)
			  {
				  ex.printStackTrace();
				  strDate = "";
			  }
			  try
			  {
		        // Comparing from the literal keeps a null display name from throwing. Title order:
		        // backup display name, then the contact name found for the address, then the raw
		        // address.
		        if("".equalsIgnoreCase(strDisplayName) || strDisplayName == null || "null".equalsIgnoreCase(strDisplayName))
		    	{
			         String strNumberLabel=getDisplayNameForNumber(strContactName);
			         if("".equalsIgnoreCase(strNumberLabel) || strNumberLabel == null || "null".equalsIgnoreCase(strNumberLabel))
			    	 { 			    		
				         holder.title.setText(strContactName);				    		
			    	 }
			    	 else
			    	 {		    		 
					     holder.title.setText(strNumberLabel);				     
			    	 }
		    	}
			    else
			    {
			    	holder.title.setText(strDisplayName);
			    }
			    
				// A saved sDate shows only its text before the first space. Otherwise the first
				// message's date is read as epoch milliseconds and formatted as yyyy/MM/dd.
				if(!"".equals(strDate) && strDate != null)
				{
					holder.date.setText(strDate.split(" ")[0]);
				}
				else
				{
					Date d=new Date(Long.parseLong(list.get(position).get(0).date));
					SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy/MM/dd");
					String cDate = dateFormat.format(d);
					holder.date.setText(cDate);
				}
			  }			  
			  catch(Exception ex)
			  {				  
				  // When the date cannot be parsed, the raw strDate is shown instead.
				  holder.date.setText(strDate); 
			  }
			  
			}
			// Checkboxes show only in edit mode; a row is checked when its position is a key in
			// bCheckedList.
			if (isItEditMode()) {
				holder.checkBox.setVisibility(android.view.View.VISIBLE);
				holder.checkBox.setChecked(bCheckedList.containsKey(getItemId(position)));
			} else
				holder.checkBox.setVisibility(View.GONE);

			return v;
		}

		@Override
		public Filter getFilter() {
			return null;
		}

	}

	private static class ViewHolder {
		TextView title;
		TextView date;
		CheckBox checkBox;
	}

	/**
	 * mode is set in onCreateActionMode and cleared in onDestroyActionMode, so a non-null value
	 * means the selection bar is open.
	 */
	boolean isActionModeShowing() {
		return mode != null;
	}

	ActionMode mode;
	ActionMode.Callback smsEditCallBack = new ActionMode.Callback() {

		@Override
		public boolean onCreateActionMode(android.view.ActionMode mode,	Menu menu) {
			android.view.MenuInflater inflater = getActivity().getMenuInflater();
			inflater.inflate(R.menu.smsmenu, menu);
			SMSListFragment.this.mode = mode;
			// Fast scrolling is off while selecting and comes back in onDestroyActionMode.
			listView.setFastScrollEnabled(false);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(android.view.ActionMode mode,Menu menu) {
			// Runs on every mode.invalidate, so the title always shows the current count of
			// selected threads.
			mode.setTitle(adapter.bCheckedList.size() + " selected");
			return true;
		}

		@Override
		public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item) 
		{
			switch (item.getItemId()) 
			{
			case R.id.id_menu_select_all:
				selectAll();
				return true;
			case R.id.id_menu_deselect_all:				
				deSelectAll();
				return true;
			case R.id.id_menu_restore:
				// Restore needs at least one selected thread and a device that supports a SIM.
				// From KitKat on it goes through smsRestoreClicked, with a runtime permission
				// check first on Marshmallow and later. Older devices restore directly.
				if(adapter.bCheckedList.size() > 0)
				{
				if (Utility.whetherDeviceSupportsSim(getActivity().getApplicationContext())) {
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Utility.whetherDeviceSupportsSim(getActivity().getApplicationContext()))
					{
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
							// When permissions are missing this returns false after asking for
							// them; the restore then resumes from onRequestPermissionsResult once
							// all are granted.
							if (hasStoragePermissionsForSave())
								smsRestoreClicked();
						}
						else {
							smsRestoreClicked();
						}
					}
					else {
						selectedMessages();// restore sms
					}
				}
				else {
					Utility.showToast(getActivity().getApplicationContext()," SIM Card not detected.Unable to restore sms.");
				}


				}
				else 
				{
					Utility.showToast(getActivity().getApplicationContext(),"Select items to download");
				}				
				return true;
			default:
				return false;
			}
		}

		@Override
		public void onDestroyActionMode(android.view.ActionMode mode) {
			listView.setFastScrollEnabled(true);
			// Leaving action mode by any route restores normal mode, which clears the selection
			// and hides the checkboxes.
			setNonEditMode();
			SMSListFragment.this.mode = null;
		}
	};

	/**
	 * Returns true only when none of the checked permissions is missing. Otherwise it asks again,
	 * or opens the settings dialog once the user has blocked further asks, and returns false.
	 */
	private boolean hasStoragePermissionsForSave() {

		checkStoragePermissions();
		if(missingPermissions != null && missingPermissions.size() > 0) {
			hasStoragePermissionsForSave = false;
			if (neverAskAgainClickedForStorage) {
				showneverAskAgainDialogForStorage();
			} else {
				requestPermissions(storagePermissions, 219);
			}
		}
		else {
			hasStoragePermissionsForSave = true;
		}
		return hasStoragePermissionsForSave;
	}

	private void checkStoragePermissions() {

		// Cleared on every call, so the list holds only permissions missing right now.
		missingPermissions.clear();

		if (getContext().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
				!missingPermissions.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
			missingPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
		}
		if (getContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED &&
				!missingPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			missingPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		}
		if (getContext().checkSelfPermission(Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED &&
				!missingPermissions.contains(Manifest.permission.READ_SMS)) {
			missingPermissions.add(Manifest.permission.READ_SMS);
		}
	}
	private void showneverAskAgainDialogForStorage() {

		ArrayList<String> permList = new ArrayList<String>();
		if(!permList.contains("Storage"))
			permList.add("Storage");

		if(!permList.contains("Sms"))
			permList.add("Sms");

		// Turns the list into text without brackets: [Storage, Sms] becomes "Storage, Sms", which
		// is added to the rationale text.
		String reasons = permList.toString();
		reasons=reasons.replace("[","").replace("]","");

		textDialogSettings.setText(getResources().getString(R.string.permission_deny_rationale)+ " "+reasons);
		Button button = (Button)dialogForOpenSettings.findViewById(R.id.button);
		button.setText("Open Settings");
		// The button takes the user to this app's details page in system settings, the only place
		// left to grant a blocked permission.
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialogForOpenSettings.dismiss();
				Utility.startInstalledAppDetailsActivity(act);
			}
		});
		dialogForOpenSettings.show();
	}


	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		// 219 matches the request in hasStoragePermissionsForSave. A single denied permission is
		// enough to block the restore; a denial with no rationale to show also sets the never-ask
		// flag for the next attempt.
		if (requestCode == 219) {

			hasStoragePermissionsForSave = true;
			for (int i = 0; i < permissions.length; i++) {
				String permission = permissions[i];
				if(grantResults[i] == PackageManager.PERMISSION_DENIED) {
					hasStoragePermissionsForSave = false;
					if (!shouldShowRequestPermissionRationale(permission)) {
						neverAskAgainClickedForStorage = true;
					}
				}
			}

			if (hasStoragePermissionsForSave) {
				smsRestoreClicked();
			}
		}

	}

	private void smsRestoreClicked() {
		// Does nothing below KitKat or without SIM support. When another app holds the default SMS
		// role, its package name is saved so RestoreSMSTask can give the role back. The user is
		// then asked to make this app the default, and onActivityResult continues with request
		// code 1. If this app is already the default, or none is reported, the restore starts at
		// once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Utility.whetherDeviceSupportsSim(getActivity().getApplicationContext())) {
			defaultSmsApp = Sms.getDefaultSmsPackage(getActivity().getApplicationContext());
			String strPckName = getActivity().getApplicationContext().getPackageName();
			if (defaultSmsApp != null && !defaultSmsApp.equals(strPckName)) {
				// save the default messaging application name to revert back after restore
				SharedPreferences prefs = getActivity().getApplicationContext().getSharedPreferences("IBackupPrefFileNeverdelete", 0);
				SharedPreferences.Editor mEditor = prefs.edit();
				mEditor.putString("defaultmessagingapp", defaultSmsApp);
				mEditor.commit();
				final Intent i= new Intent(Sms.Intents.ACTION_CHANGE_DEFAULT);
				i.putExtra(Sms.Intents.EXTRA_PACKAGE_NAME, getActivity().getApplicationContext().getPackageName());
				startActivityForResult(i,1);
			}
			else {
				selectedMessages();// restore sms
			}

		}
	}

	/** Select all SMS threads */
	public void selectAll() {
		// Ids are positions, so this marks every key from 0 to count minus 1; invalidate refreshes
		// the count in the title.
		for(int i=0;i<adapter.getCount();i++)
		{
			adapter.bCheckedList.put(adapter.getItemId(i), true);
		}				
		adapter.notifyDataSetChanged();
		mode.invalidate();
	}

	/** Deselect all SMS threads */
	private void deSelectAll() {
		adapter.bCheckedList.clear();
		adapter.notifyDataSetChanged();
		mode.invalidate();
	}

	void setNonEditMode() {
		adapter.setMode(OrderAdapter.NON_EDIT_MODE);
		// The version button returns unless the last version lookup reported an error or no
		// versions, and it stays hidden for shared views.
		if(NO_VERSION.equalsIgnoreCase(verBtnVisibility) || ERROR.equalsIgnoreCase(verBtnVisibility))
		{
			versionButton.setVisibility(View.GONE);
		}else
		{
		  versionButton.setVisibility(View.VISIBLE);
		}
		if(isfromShare != null)
		{
			versionButton.setVisibility(View.GONE);
		}

		restoreButton.setVisibility(View.GONE);
		adapter.notifyDataSetChanged();
	}


	public void selectedMessages() 
	{
		// Posts a toast, then collects the checked threads in list order and hands them to
		// RestoreSMSTask on a background thread.
		Intent ii = new Intent(act, FileListActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(act, 0, ii,PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationManager mNotificationManager = (NotificationManager) act.getSystemService(Activity.NOTIFICATION_SERVICE);
		Notification noti = new Notification(R.drawable.ibackup_logo_ticker,"Restoring SMS", System.currentTimeMillis());
		RemoteViews notiView = new RemoteViews(act.getApplicationContext().getPackageName(), R.layout.upload_notification);
		notiView.setTextViewText(R.id.id_uploading_file_text, "Restoring SMS");
		noti.contentView = notiView;
		noti.contentIntent = contentIntent;
		Utility.showToast(getActivity().getApplicationContext(),"Restoring SMS");


		List<List<SMSInfo>> selectedSMSThreads = new ArrayList<List<SMSInfo>>();
		// The selection must be read before setNonEditMode, because setMode clears bCheckedList.
		for(int i=0;i<adapter.getCount();i++)
		{
			if(adapter.bCheckedList.containsKey(adapter.getItemId(i)))
			{
				selectedSMSThreads.add((List<SMSInfo>) adapter.getItem(i));
			}
			
		}
		
		setNonEditMode();
		// Finishing the mode calls onDestroyActionMode, which runs setNonEditMode a second time on
		// the already cleared selection.
		if(mode != null)
		  mode.finish();

		RestoreSMSTask  mRSMSTask = new RestoreSMSTask();
		mRSMSTask.execute(selectedSMSThreads);

	}


	private class RestoreSMSTask extends AsyncTask<List<List<SMSInfo>> ,Void,Void> 
	{
		@Override
		protected Void doInBackground(List<List<SMSInfo>>... params) 
		{
			// Keeps the default of all false when no thread is processed, so an empty selection
			// reports "SMS Restore failed."
			boolean restoresms[] = new boolean[2];
			long nmsTime = System.currentTimeMillis();
			SMSListFragment.this.smsTotalrestorecount=0;
			SMSListFragment.this.smsrestorecount=0;
			if(params != null)
			{
				List<List<SMSInfo>> selectedContactsList = params[0];
				// Counts every message first so progressUpdate can compute a percentage against a
				// fixed total.
				for(int k=0;k<selectedContactsList.size();k++)
				{
					for(int l=0;l<selectedContactsList.get(k).size();l++)
					{
						smsTotalrestorecount = smsTotalrestorecount+ 1;
					}
				}
				smsTotalthreadrestorecount=selectedContactsList.size();
				for(int i=0;i<selectedContactsList.size();i++)
				{
					smsrestorethreadcount=i;
					boolean[] threadResult = restore(selectedContactsList.get(i));
					// Keeps the first thread's result and replaces it only with a later failure,
					// so success needs every thread to succeed. For thread results ok, fail, ok
					// the outcome is fail.
					if (i == 0 || !threadResult[0])
						restoresms = threadResult;
				}
			}
			if (restoresms != null)
			{
				String msg="";
				if(restoresms[0])
				{
					msg="SMS Restore complete.";

				} else
				{
					msg="SMS Restore failed.";
				}


				Application a = act.getApplication();
				Context context = act.getApplicationContext();
				NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);

				// The builder's second argument is the notification channel id, which
				// createNotificationsForOreoAndAbove sets up before the notify call.
				NotificationCompat.Builder builder = new NotificationCompat.Builder(act.getApplicationContext(), "435263");
				builder.setSmallIcon(R.drawable.ibackup_logo_ticker);
				builder.setContentTitle("IBackup");
				builder.setContentText(msg);
				builder.setStyle(new NotificationCompat.BigTextStyle().bigText(msg));
				builder.setTicker(msg);
				builder.setWhen(nmsTime);
				builder.setOnlyAlertOnce(true);
				builder.setOngoing(false);
				Intent i = new Intent(act, FileListActivity.class);
				PendingIntent contentIntent = PendingIntent.getActivity(act, 0, i,PendingIntent.FLAG_UPDATE_CURRENT);

				builder.setContentIntent(contentIntent);

				putShowPasscodeInPreferences(act);

				Utility.createNotificationsForOreoAndAbove(nm, "435263", "Backup");
				if (nm != null) 
				{
					// Uses the same notification id 1 as progressUpdate, so the final message
					// replaces the progress notification.
					nm.notify(1, builder.build());
				}
			}


			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// When this app still holds the default SMS role after the restore, it asks the system
			// to give the role back to the package saved in smsRestoreClicked. The defaultSmsApp
			// field is the fallback when nothing was saved.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				String defaultPackage = Sms.getDefaultSmsPackage(act.getApplicationContext());
				String strPckName = act.getApplicationContext().getPackageName();
				if (defaultPackage != null && strPckName != null) {
					if (defaultPackage.equals(strPckName)) {

						SharedPreferences prefs = act.getSharedPreferences("IBackupPrefFileNeverdelete", 0);
						// Get the default messaging application name
						String strMessagingApp = prefs.getString("defaultmessagingapp", defaultSmsApp);

						// Set it back as default messaging
						final Intent i = new Intent(Sms.Intents.ACTION_CHANGE_DEFAULT);
						i.putExtra(Sms.Intents.EXTRA_PACKAGE_NAME, strMessagingApp);
						act.startActivity(i);
					}
				}
			}
		}
	}

    /**
     * Writes the "showPasscode" flag as "y" in the main preferences file.
     */
    void putShowPasscodeInPreferences(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences("IBackupPrefFile",0);
		SharedPreferences.Editor mEditor = prefs.edit();
		mEditor.putString("showPasscode", "y");
		mEditor.commit();
	}

	public boolean[] restore(List<SMSInfo> smsList)
	{
		ContentResolver cr;
		boolean[] restoresms = new boolean[2];
		Uri uri = Uri.parse("content://sms");
		cr = act.getContentResolver();
		Cursor c = cr.query(uri, null, null, null, null);

		ArrayList<String> dateArray=new ArrayList<String>();
		ArrayList<String> bodyArray=new ArrayList<String>();
		Map<String, String> dateBodyMap=new HashMap<String, String>();

		// Builds a map from each existing message's date string to its body; later inserts use it
		// to skip messages already on the device.
		while (c != null && c.moveToNext())
		{
			String dateMsg = c.getString(c.getColumnIndexOrThrow("date"));
			dateArray.add(dateMsg);
			String bodyMsg = c.getString(c.getColumnIndexOrThrow("body"));
			bodyArray.add(bodyMsg);
			dateBodyMap.put(dateMsg, bodyMsg);
		}

		SMSInfo mSmsInfo=null;
		boolean insertFailed = false;

		try
		{
			if(smsList != null)
			{
				for(int i=0;i<smsList.size();i++)
				{
					mSmsInfo=smsList.get(i);

					ContentValues values = new ContentValues();
					values.put(Sms.ADDRESS, mSmsInfo.getAddress());
					values.put(Sms.PERSON, mSmsInfo.getContactName());
					values.put(Sms.DATE, mSmsInfo.getDate());
					values.put(Sms.READ, mSmsInfo.getRead());
					values.put(Sms.STATUS, mSmsInfo.getStatus());
					values.put(Sms.TYPE, mSmsInfo.getType());
					values.put(Sms.BODY, mSmsInfo.getBody());

					smsrestorecount=smsrestorecount+1;

					try {
						// Duplicates are found by date alone, so a backed-up message is skipped
						// whenever any message on the device has the same date value, whatever its
						// body. Skipped messages still count toward progress.
						if (!dateBodyMap.containsKey(mSmsInfo.getDate())) {
							// A null URI from insert, or an exception, marks the thread as failed,
							// but the loop carries on with the remaining messages.
							if (act.getContentResolver().insert(uri, values) == null)
								insertFailed = true;
						}
					} catch (Exception ee) {
						ee.printStackTrace();
						insertFailed = true;
					}

					progressUpdate(smsrestorecount,smsTotalrestorecount,act.getApplicationContext(),smsTotalthreadrestorecount,smsrestorethreadcount);
				}
				restoresms[0] = !insertFailed;
				restoresms[1] = false;
			}
			else
			{
				restoresms[0] = false;
				restoresms[1] = true;
			}
		} catch (Throwable e){
			e.printStackTrace();
		}
		if(c != null)
			c.close();
		return restoresms ;
	}


	void setEditMode() {
		// Does nothing before a loader has built the adapter. Otherwise it switches the rows to
		// checkboxes, hides the version button and opens the contextual action bar.
		if(adapter != null && (versionButton != null && restoreButton !=null))
		{
		 adapter.setMode(OrderAdapter.EDIT_MODE);
		 versionButton.setVisibility(View.GONE);
		 adapter.notifyDataSetChanged();
		 getActivity().startActionMode(smsEditCallBack);
		}
	}

	/**
	 * The host must be a MySMSActivity that implements SMSThreadClickListener, or these casts
	 * throw ClassCastException. act is static, so attaching another instance replaces it for all.
	 */
	public void onAttach(android.app.Activity activity) {
		SMSListFragment.act = (MySMSActivity) activity;
		m_Threadlistener = (SMSThreadClickListener) activity;
		super.onAttach(activity);
	}

	// token is the latest version
	public String getLatestVersion(String uid, String pwd, String path) {
		// Posts uid, pwd and the sms.xml path to the server's getVersions endpoint and reads the
		// version from the reply through getLatestVersionFromXML; returns null on an IOException.
		String url = "https://" + strEvsServerName + "/evs/getVersions";
		HttpResponse response;
		StringBuffer stringBuffer = new StringBuffer();
		// create a new HttpClient
		HttpClient client = new DefaultHttpClient();

		// get a new HttpPost
		HttpPost post = new HttpPost(url);

		//define a new List of NameValuePair objects
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		// sets the user id
		nameValuePairs.add(new BasicNameValuePair("uid", uid));

		// sets the password
		nameValuePairs.add(new BasicNameValuePair("pwd", pwd));

		// sets the path
		// for sms
		nameValuePairs.add(new BasicNameValuePair("p", path + "/sms.xml"));


		try {
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

			// gets the response
			response = client.execute(post);
			InputStream loginResponseStream = response.getEntity().getContent();

			// read the content of the response
			BufferedReader rd = new BufferedReader(new InputStreamReader(loginResponseStream));

			String line = null;
			while ((line = rd.readLine()) != null) {
				stringBuffer.append(line + "\n");
			}
			// close the stream
			loginResponseStream.close();
			String token = getLatestVersionFromXML(stringBuffer.toString());
			// result of this method is the latest version
			return token;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	// Used to get the latest version
	public String getLatestVersionFromXML(String xml) {
		// The reply is saved to tmpversion.xml on external storage and parsed again from there,
		// replacing the file each call.
		File fXmlFile = new File(Environment.getExternalStorageDirectory() + "/tmpversion.xml");
		Document doc;
		String xmlString = xml;
		try {
			FileWriter fw = new FileWriter(fXmlFile);
			fw.write(xmlString);
			fw.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		InputSource is =null;
		String version=null;
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(fXmlFile);
			is = new InputSource(fis);
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
			NodeList list = doc.getElementsByTagName("tree");
			for (int i = 0; i < list.getLength(); i++) {
				Node contactNode = (Node) list.item(i);
				NamedNodeMap nnm = contactNode.getAttributes();
				Node item0 = nnm.getNamedItem("message");
				String message=item0.getNodeValue();

				// An ERROR reply returns NO_VERSION when its desc says no versions exist, and
				// ERROR otherwise; a missing desc attribute throws into the catch and the method
				// returns null.
				if(ERROR.equalsIgnoreCase(message))
				{
					Node item3 = nnm.getNamedItem("desc");
					String desc=item3.getNodeValue();
					if(NO_VERSION.equalsIgnoreCase(desc))
					{
						return NO_VERSION;
					}

					return ERROR;
				}
				if(SUCCESS.equalsIgnoreCase(message))
				{
					NodeList childNodes = contactNode.getChildNodes();
					for (int j = 0; j < childNodes.getLength(); j++)
					{
						Node node = (Node) childNodes.item(j);
						String name=node.getNodeName();

						// Each item overwrites version, so the method returns the ver attribute of
						// the last item listed under a SUCCESS tree, or null if there is none.
						if ("item".equals(name))
						{
							NamedNodeMap inm = node.getAttributes();

							Node item1 = inm.getNamedItem("ver");
							version=item1.getNodeValue();

						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return version;
	}

	/**
	 * This method downloads xml from evs and returns list of list of smsinfo
	 * 
	 * @param uid
	 * @param pwd
	 * @param sourcePath
	 * @param sourceVersion
	 */
	public List<List<SMSInfo>> downloadAndGetDataStructureFromXML(String uid, String pwd, String sourcePath, String sourceVersion)
	{
		// Downloads sms.xml at the given version, saves it as sms/sms.xml in the cache directory
		// and parses it with SmsXmlParser. Any failure is printed and an empty list is returned.
		// Lines are joined without separators, which also drops newlines inside the XML text.
		String url = "https://" + strEvsServerName + "/evs/downloadFile";
		HttpResponse response;
		StringBuffer stringBuffer = new StringBuffer();
		List<List<SMSInfo>> smsList11 = new ArrayList<List<SMSInfo>>();

		HttpClient client = null;
		HttpPost post = null;
		client = new DefaultHttpClient();
		post = new HttpPost(url);
		// get a new List of NameValuePair objects
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		// sets the user id
		nameValuePairs.add(new BasicNameValuePair("uid", uid));

		// sets the password
		nameValuePairs.add(new BasicNameValuePair("pwd", pwd));

		// sets the source path
		nameValuePairs.add(new BasicNameValuePair("p", sourcePath + "/sms.xml"));

		// sets the source version
		nameValuePairs.add(new BasicNameValuePair("version", sourceVersion));
		nameValuePairs.add(new BasicNameValuePair("iscontacts", "yes"));

		if (!strEncPass.equals("")) {
			nameValuePairs.add(new BasicNameValuePair("pvtkey", strEncPass));
		}

		try {
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
			// gets the response
			response = client.execute(post);

			InputStream loginResponseStream = response.getEntity().getContent();
			// read the content of the response

			BufferedReader rd = new BufferedReader(new InputStreamReader(loginResponseStream));
			String line = null;
			while ((line = rd.readLine()) != null) {
				stringBuffer.append(line);

			}
			// close the stream
			loginResponseStream.close();

			File folder= new File(act.getCacheDir(), "sms");
			if(!folder.exists()) {
				folder.mkdir();
			}

			File fXmlFile = new File(folder, "sms.xml");
			FileWriter fw = new FileWriter(fXmlFile);
			fw.write(stringBuffer.toString());
			fw.flush();
			fw.close();
			try {
				SmsXmlParser parser = new SmsXmlParser(null);
				parser.parseDocument(fXmlFile);
				smsList11 = parser.getSmsList();
			} catch (Exception e) {
				e.printStackTrace();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return smsList11;
	}


	/**
	 * Sorts threads newest first by the date of their first message, swapping adjacent pairs on
	 * each pass. Dates 5, 9, 7 become 9, 5, 7 and then 9, 7, 5. Pairs with an empty thread or a
	 * non-numeric date are left in place. The list is changed in place and also returned.
	 */
	public List<List<SMSInfo>> sortByDate(List<List<SMSInfo>> smsListHolder) {
		for (int i = 0; i < smsListHolder.size(); i++)
		{
			for (int j = 0; j < smsListHolder.size() - 1; j++)
			{

				try
				{
					if ((smsListHolder.get(j).size()>0) && (smsListHolder.get(j + 1).size()>0) 
							&& Long.parseLong(smsListHolder.get(j).get(0).date) < Long.parseLong(smsListHolder.get(j + 1).get(0).date))
					{

						// The swap is done with remove and add: first the item at j is copied over
						// j+1, then the saved j+1 list is put at j.
						List<SMSInfo> list = smsListHolder.get(j + 1);
						smsListHolder.remove(j + 1);
						smsListHolder.add(j + 1, smsListHolder.get(j));

						smsListHolder.remove(j);
						smsListHolder.add(j, list);

					}
				}
				catch(NumberFormatException nfe)
				{
				}
			}
		}
		return smsListHolder;
	}
	private class ListWithoutVersionTask extends AsyncTask<Void, Void, List<List<SMSInfo>>> {
		boolean isWithVersionFileNotExists;

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
			emptyList.setText("Loading...");
			emptyList.setVisibility(View.VISIBLE);

		}

		@Override
		protected List<List<SMSInfo>> doInBackground(Void... params) {
			List<List<SMSInfo>> smsListHolder = new ArrayList<List<SMSInfo>>();
			// The app folder under external storage is created if needed; if it still is not a
			// directory, the handler shows the "Mount the SDCard" toast and an empty list comes
			// back.
			File directory = Environment.getExternalStorageDirectory();
			File f = new File(directory + "/Android/data/" + act.getApplication().getPackageName());
			if(!f.exists()) {
				f.mkdirs();
			}
			if (!f.isDirectory()) {
				Message message = handler.obtainMessage();
				handler.sendMessage(message);
				return smsListHolder;
			}

			if (isMyPhone) {
				StringBuffer buffer = new StringBuffer();

				String filePath = directory + "/Android/data/" + act.getApplication().getPackageName() + "/sms/sms.xml";
				File fe=new File(filePath);
				// On the own phone the latest backup is fetched by
				// downloadAndGetDataStructureFromXML and left in server order; the other branch
				// sorts by date.
				smsListHolder =downloadAndGetDataStructureFromXML(userName, password, strSelectedDrivePath, "");

			} else 
			{
				String url = "https://" + strEvsServerName + "/evs/downloadFile";
				HttpResponse response;
				StringBuffer stringBuffer = new StringBuffer();

				// create a new HttpClient
				HttpClient client = new DefaultHttpClient();

				// get a new HttpPost
				HttpPost post = new HttpPost(url);

				//define a new List of NameValuePair objects
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

				// sets the user id
				nameValuePairs.add(new BasicNameValuePair("uid", userName));

				// sets the password
				nameValuePairs.add(new BasicNameValuePair("pwd", password));

				//sets the p
				nameValuePairs.add(new BasicNameValuePair("p", strSelectedDrivePath+"/sms.xml"));


				//sets the version
				nameValuePairs.add(new BasicNameValuePair("version", ""));

				nameValuePairs.add(new BasicNameValuePair("iscontacts", "yes"));

				if(strEncPass !=null && !strEncPass.equals(""))
					nameValuePairs.add(new BasicNameValuePair("pvtkey",strEncPass));

				try {
					post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

					// gets the response
					response = client.execute(post);
					InputStream loginResponseStream = response.getEntity().getContent();
					BufferedReader rd = new BufferedReader(new InputStreamReader(loginResponseStream));
					String line = null;
					while ((line = rd.readLine()) != null) 
					{
						stringBuffer.append(line);
					}
					loginResponseStream.close();
					// The reply must contain "<" and "</tree>", or subSequence throws; the empty
					// catch then makes the task return an empty list.
					String strTree = stringBuffer.toString().subSequence(stringBuffer.toString().indexOf("<"),stringBuffer.toString().indexOf("</tree>") + 7).toString();

					File smsDir = new File(SMSListFragment.act.getCacheDir(), "sms/others");
					if (!smsDir.exists()) {
						smsDir.mkdirs();
					}
					File fXmlFile = new File(smsDir, "tmpsms.xml");
					FileWriter fw = new FileWriter(fXmlFile);
					fw.write(stringBuffer.toString());
					fw.close();
					SmsXmlParser parser = new SmsXmlParser(null);
					parser.parseDocument(fXmlFile);
					smsListHolder = parser.getSmsList();
					return sortByDate(smsListHolder);
				} catch (Exception e) {
				}
			}
			return smsListHolder;
		}

		@Override
		protected void onPostExecute(List<List<SMSInfo>> result) {


			// When the flag is set, the task offers to run Backup instead of showing a list.
			if (isWithVersionFileNotExists) 
			{
				progressBar.setVisibility(View.GONE);
				emptyList.setText("No SMS");
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage("No back up found. Backup now?");
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int val) {
						new Backup().execute();

					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int val) {
						dialog.cancel();

					}
				});
				builder.show();
				return;
			}

			progressBar.setVisibility(View.GONE);
			emptyList.setVisibility(View.GONE);

			// An empty result shows the empty-state text and image and hides the version button.
			// Otherwise a new adapter replaces the old one, and checkForBackupDetails fills the
			// header.
			if (result != null) {
				if (result.size() <= 0) 
				{
					emptyList.setText("No messages");
					emptyList.setVisibility(View.VISIBLE);
					noCalllog_image.setVisibility(View.VISIBLE);
					versionButton.setVisibility(View.GONE);
					return;
				}
			}
			else if(result==null){
				result=new ArrayList<List<SMSInfo>>();
			}
			adapter = new OrderAdapter(act, R.layout.smsdata, result);
			listView.setAdapter(adapter);
			adapter.setNotifyOnChange(true);
			adapter.notifyDataSetChanged();
			emptyList.setVisibility(View.GONE);
			noCalllog_image.setVisibility(View.GONE);
		    versionButton.setEnabled(true);
			checkForBackupDetails();
		}
	}
	private class ListWithoutVersionTask_Share extends AsyncTask<Void, Void, List<List<SMSInfo>>> {
		boolean isWithVersionFileNotExists;
		boolean isReadingXMLDone;
		
		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
			emptyList.setText("Loading...");
			emptyList.setVisibility(View.VISIBLE);
			versionButton.setEnabled(false);
			
		}

		@Override
		protected List<List<SMSInfo>> doInBackground(Void... params) {
			List<List<SMSInfo>> parsedList = new ArrayList<List<SMSInfo>>();
			
			// Shared backups use the share server name and session cookie from preferences instead
			// of uid and pwd, and the file sits under an "SMS" folder appended to the selected
			// path.
			SharedPreferences sp = getActivity().getSharedPreferences("IBackupPrefFile", 0);
			String strServerName = sp.getString("shareevsserver", "");
			String strCookie= sp.getString("sharecookie", "");
			
			String url = "https://" +strServerName + "/evs/downloadFile";
			 
			StringBuffer stringBuffer = new StringBuffer();

			// create a new HttpClient
			HttpClient client = new DefaultHttpClient();

			// get a new HttpPost
			HttpPost post = new HttpPost(url);
			post.setHeader("Cookie", strCookie);
			post.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			//define a new List of NameValuePair objects
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

			//sets the p
			nameValuePairs.add(new BasicNameValuePair("p", strSelectedDrivePath+"SMS"+"/sms.xml"));

			//sets the version
			nameValuePairs.add(new BasicNameValuePair("version", ""));

			nameValuePairs.add(new BasicNameValuePair("iscontacts", "yes"));
		

			try {
				post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

				// gets the response
				HttpResponse response = client.execute(post);
				InputStream loginResponseStream = response.getEntity().getContent();
				BufferedReader rd = new BufferedReader(new InputStreamReader(loginResponseStream));
				String line = null;
				while ((line = rd.readLine()) != null) 
				{
					stringBuffer.append(line);
				}
				loginResponseStream.close();
				String strTree = stringBuffer.toString().subSequence(stringBuffer.toString().indexOf("<"),stringBuffer.toString().indexOf("</tree>") + 7).toString();				
				File smsDir = new File(SMSListFragment.act.getCacheDir(), "sms/others");
				if (!smsDir.exists()) {
					smsDir.mkdirs();
				}

				// Checked after mkdirs, so a cache path that exists as a file posts the "Mount the
				// SDCard" toast and returns the empty list.
				if (!smsDir.isDirectory()) {
					Message message = handler.obtainMessage();
					handler.sendMessage(message);
					return parsedList;
				}

				
				File fXmlFile = new File(smsDir, "tmpsms.xml");
				FileWriter fw = new FileWriter(fXmlFile);
				fw.write(stringBuffer.toString());
				fw.close();
				SmsXmlParser parser = new SmsXmlParser(null);
				parser.parseDocument(fXmlFile);
				parsedList = parser.getSmsList();
			} catch (Exception e) {
			}
			return parsedList;
		}
		
		@Override
		protected void onPostExecute(List<List<SMSInfo>> result) {

			if (isWithVersionFileNotExists) 
			{
				progressBar.setVisibility(View.GONE);
				emptyList.setText("No SMS");
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage("No back up found. Backup now?");
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int val) {
						new Backup().execute();

					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int val) {
						dialog.cancel();

					}
				});
				builder.show();
				return;
			}

			progressBar.setVisibility(View.GONE);
			emptyList.setVisibility(View.GONE);
			
			if(result==null)
				result=new ArrayList<List<SMSInfo>>();
			else if (result.size() <= 0) 
			{
						emptyList.setText("No messages");
						emptyList.setVisibility(View.VISIBLE);
						noCalllog_image.setVisibility(View.VISIBLE);
						versionButton.setVisibility(View.GONE);
						return;
			}	
			
			adapter = new OrderAdapter(act, R.layout.smsdata, result);
			listView.setAdapter(adapter);
			adapter.setNotifyOnChange(true);
			adapter.notifyDataSetChanged();
			emptyList.setVisibility(View.GONE);
			noCalllog_image.setVisibility(View.GONE);
			checkForBackupDetails();
			
		}
	}
	private class ListWithVersionTask extends AsyncTask<Void, Void, List<List<SMSInfo>>> {

		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);
			emptyList.setText("Loading...");
			emptyList.setVisibility(View.VISIBLE);
			versionButton.setEnabled(false);
		}

		@Override
		protected List<List<SMSInfo>> doInBackground(Void... params) {

			String url = "https://" + strEvsServerName + "/evs/downloadFile";
			StringBuffer buffer = new StringBuffer();
			List<List<SMSInfo>> parsedList = new ArrayList<List<SMSInfo>>();
			String fileName = "/sms.xml";
			String baseDir = Environment.getExternalStorageDirectory().toString();
			String mainDir = SMSListFragment.act.getApplication().getPackageName();
			File f = new File(baseDir+ "/Android/data/"+mainDir);
			if(!f.exists()) {
				f.mkdirs();
			}
			if (!f.isDirectory()) {
				Message message = handler.obtainMessage();
				handler.sendMessage(message);
				return parsedList;
			}

			// Version "0" means the latest backup. On the own phone a local sms.xml is parsed
			// first, unsorted. Without one, or on another device, getXML fetches with an empty
			// version and the threads are sorted by date. Every other version is downloaded below
			// with the exact value.
			if(isMyPhone && "0".equals(strversion))
			{
				File fe=new File(baseDir+"/Android/data/"+mainDir+"/sms"+fileName);
				if(!fe.exists()){
					parsedList=getXML("");
					return sortByDate(parsedList);
				}
				try {
					SmsXmlParser parser = new SmsXmlParser(null);
					parser.parseDocument(fe);
					return parser.getSmsList();
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
			else if(!isMyPhone && "0".equals(strversion)) {
				parsedList=getXML("");
				return sortByDate(parsedList);
			}
			
			HttpResponse response;
			// create a new HttpClient
			HttpClient client = new DefaultHttpClient();

			// get a new HttpPost
			HttpPost post = new HttpPost(url);

			//define a new List of NameValuePair objects
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

			// sets the login name
			nameValuePairs.add(new BasicNameValuePair("uid", userName));

			// sets the password
			nameValuePairs.add(new BasicNameValuePair("pwd", password));

			nameValuePairs.add(new BasicNameValuePair("p", strSelectedDrivePath+"/sms.xml"));

			nameValuePairs.add(new BasicNameValuePair("version", strversion));

			nameValuePairs.add(new BasicNameValuePair("iscontacts", "yes"));

			if(!strEncPass.equals(""))
				nameValuePairs.add(new BasicNameValuePair("pvtkey",strEncPass));

			try {
				post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

				// gets the response
				response = client.execute(post);
				InputStream loginResponseStream = response.getEntity().getContent();
				BufferedReader rd = new BufferedReader(new InputStreamReader(loginResponseStream));
				String line = null;
				while ((line = rd.readLine()) != null) {
					buffer.append(line);
				}
				loginResponseStream.close();

				String strTree = buffer.toString().subSequence(buffer.toString().indexOf("<"),buffer.toString().indexOf("</tree>") + 7).toString();

				File fXmlFile = new File(SMSListFragment.act.getCacheDir(), "tmpsms.xml");
				FileWriter fw = new FileWriter(fXmlFile);
				fw.write(buffer.toString());
				fw.close();
				try {
					File fXmlFile1 = new File(SMSListFragment.act.getCacheDir(), "tmpsms.xml");
					SmsXmlParser parser = new SmsXmlParser(null);
					parser.parseDocument(fXmlFile1);
					parsedList = parser.getSmsList();
				}catch(Exception e) {
					e.printStackTrace();
				}
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
			return parsedList;
		}

		@Override
		protected void onPostExecute(List<List<SMSInfo>> result) {
			progressBar.setVisibility(View.GONE);
			versionButton.setEnabled(true);
			noCalllog_image.setVisibility(View.GONE);
			if(result == null)
				result=new ArrayList<List<SMSInfo>>();
			else if (result.size() <= 0)

			{
				emptyList.setText("No messages");
				emptyList.setVisibility(View.VISIBLE);
				versionButton.setVisibility(View.GONE);
				noCalllog_image.setVisibility(View.VISIBLE);
				return;
			}

			adapter = new OrderAdapter(act.getApplicationContext(), R.layout.smsdata, result);
			listView.setAdapter(adapter);
			adapter.setNotifyOnChange(true);
			adapter.notifyDataSetChanged();
			emptyList.setVisibility(View.GONE);
			// Here the header uses the backup_time argument's text before the first space, and the
			// count of messages across all threads, instead of asking the server.
			if(adapter.getCount()>0 && backup_time != null)
			{
				int totalSmsCount=adapter.getTotalSmsCount();
				backupText.setText(totalSmsCount+" SMS backed up on "+backup_time.split(" ")[0]);
				backupText.setVisibility(View.VISIBLE);
				backupHeader.setVisibility(View.VISIBLE);
			}
		}
	}

	private class NotMyPhoneWithVersionTask extends AsyncTask<Void, Void, Void>
	{
		@Override
		protected Void doInBackground(Void... params) {

			return null;
		}

	}

	private class Backup extends AsyncTask<String, Void, Void> 
	{
		@Override
		protected Void doInBackground(String... params)
		{
			// Rebuilds the shared fields from scratch: smsList is cleared and threadId and
			// msgCount are replaced, so the index-equals-key rule used by createXML holds.
			smsList.clear();
			Uri uri = Uri.parse("content://sms/conversations");
			Cursor c = getActivity().getContentResolver().query(uri, null, null,null, null);
			threadId=new ArrayList<String>();
			msgCount=new ArrayList<String>();
			threadId.clear();
			msgCount.clear();
			while(c.moveToNext())
			{
				String thId=c.getString(c.getColumnIndexOrThrow("thread_id"));

				// Thread ids from the conversations query are kept once, and msgCount stays
				// aligned with them by index.
				if(!threadId.contains(thId))
				{
					threadId.add(thId);
					msgCount.add(c.getString(c.getColumnIndexOrThrow("msg_count")));
				}

			}
			int j=0;
			ContentResolver cr;
			String pId=null;
			for(int i=0;i<threadId.size();i++)
			{
				Uri uri1 = Uri.parse("content://sms/");
				if(!threadId.get(i).equalsIgnoreCase(pId))
				{
					cr = getActivity().getContentResolver();
					// Loads every message of the thread from the provider; a null person is stored
					// as "Unknown".
					Cursor c1 = cr.query(uri1, null, "thread_id="+ threadId.get(i), null, null);

					while(c1 != null && c1.getCount() != 0 && c1.moveToNext())
					{
						mSmsInfo=new SMSInfo();
						map=new HashMap<Integer, SMSInfo>();

						mSmsInfo.setEventID(c1.getString(c1.getColumnIndexOrThrow("_id")));
						mSmsInfo.setThreadId(c1.getString(c1.getColumnIndexOrThrow("thread_id")));
						mSmsInfo.setAddress(c1.getString(c1.getColumnIndexOrThrow("address")));
						if(c1.getString(c1.getColumnIndexOrThrow("person")) == null)
						{
							mSmsInfo.setContactName("Unknown");
						}
						else
						{
							mSmsInfo.setContactName(c1.getString(c1.getColumnIndexOrThrow("person")));
						}
						mSmsInfo.setDate(c1.getString(c1.getColumnIndexOrThrow("date")));
						mSmsInfo.setRead(c1.getString(c1.getColumnIndexOrThrow("read")));
						mSmsInfo.setStatus(c1.getString(c1.getColumnIndexOrThrow("status")));
						mSmsInfo.setType(c1.getString(c1.getColumnIndexOrThrow("type")));
						mSmsInfo.setBody(c1.getString(c1.getColumnIndexOrThrow("body")));
						// j counts messages across all threads, so this map's key equals the index
						// it gets in smsList.
						map.put(j,mSmsInfo);

						smsList.add(map);
						j++;

					}
					c1.close();
				}
				pId=threadId.get(i);
			}

			try 
			{
				// Writes sms.xml and starts SMSBackupService; onPostExecute then shows the threads
				// parsed back from that file, in file order.
				createXML(smsList, threadId, null);
			} 
			catch (IllegalArgumentException e) 
			{
				e.printStackTrace();
			} catch (IllegalStateException e) 
			{
				e.printStackTrace();
			} catch (Exception e) 
			{
				e.printStackTrace();
			}
			c.close();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) 
		{
			List<List<SMSInfo>> parsedList = new ArrayList<List<SMSInfo>>();

			try
			{
				File fe=new File(Environment.getExternalStorageDirectory()
										+ "/Android/data/" + SMSListFragment.this.getActivity().getApplication().getPackageName() + "/sms/sms.xml");
				parsedList =parseXML(fe);

				adapter = new OrderAdapter(SMSListFragment.this.getActivity().getApplicationContext(), R.layout.smsdata, parsedList);
				progressBar.setVisibility(View.GONE);
				listView.setAdapter(adapter);
				adapter.setNotifyOnChange(true);
				adapter.notifyDataSetChanged();
				emptyList.setVisibility(View.GONE);
				noCalllog_image.setVisibility(View.GONE);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			versionButton.setEnabled(true);
		}
	}

	// This method returns all the conversations.
	public List<List<SMSInfo>> getXML(String version) {

		String url = "https://" + strEvsServerName + "/evs/downloadFile";
		StringBuffer buffer = new StringBuffer();
		List<List<SMSInfo>> parsedList = new ArrayList<List<SMSInfo>>();

		HttpResponse response;

		// create a new HttpClient
		HttpClient client = new DefaultHttpClient();

		// get a new HttpPost
		HttpPost post = new HttpPost(url);

		//define a new List of NameValuePair objects
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		// sets the user id
		nameValuePairs.add(new BasicNameValuePair("uid", userName));

		// sets the password
		nameValuePairs.add(new BasicNameValuePair("pwd", password));
		nameValuePairs.add(new BasicNameValuePair("p", strSelectedDrivePath + "/sms.xml"));

		nameValuePairs.add(new BasicNameValuePair("version", version));

		nameValuePairs.add(new BasicNameValuePair("iscontacts", "yes"));

		if (!strEncPass.equals(""))
			nameValuePairs.add(new BasicNameValuePair("pvtkey", strEncPass));

		try {

			post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));

			// gets the response

			response = client.execute(post);
			InputStream loginResponseStream = response.getEntity().getContent();
			BufferedReader rd = new BufferedReader(
					new InputStreamReader(loginResponseStream));
			String line = null;

			while ((line = rd.readLine()) != null) {
				buffer.append(line);

			}

			loginResponseStream.close();

			File fXmlFile = new File(act.getCacheDir(), "tmpsms.xml");
			FileWriter fw = new FileWriter(fXmlFile);
			fw.write(buffer.toString());
			fw.close();

			try {
				File fXmlFile1 = new File(act.getCacheDir(), "tmpsms.xml");
				SmsXmlParser parser = new SmsXmlParser(null);
				parser.parseDocument(fXmlFile1);

				parsedList = parser.getSmsList();

			} catch (Exception ex) {
				ex.printStackTrace();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return parsedList;
	}

	public String getDisplayNameForNumber(String number) 
	{
		
		// Looks up the contact for a number through PhoneLookup and returns its display name, or
		// null when no contact matches; getView then falls back to the raw address.
		Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,Uri.encode(number));
		String displayName =null;
		Cursor c = act.getContentResolver().query(lookupUri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME},null, null, null);
		if(c.moveToFirst())
		{
		   displayName = c.getString(c.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
		}     
		c.close();
		
		return displayName;
	}

	@Override
	public void onFileFolderDetailsTaskCompleted() 
	{
		// Runs when the FileFolderDetailsTask started by checkForBackupDetails finishes. On
		// SUCCESS, its last-modified text becomes the backup time in the header. adapter is set
		// before that task starts, so getCount here is safe.
		if(SUCCESS.equalsIgnoreCase(detTask.getResult()))
		{
			backup_time=detTask.getLmd(); 
			if(adapter.getCount()>0)
			{				
				updateBackupHeaderWithTimeAndCount(backup_time);
			}	
		}
	}

	FileFolderDetailsTask detTask;
	public void checkForBackupDetails()
	{
		// Shared views show a count of shared messages at once; otherwise the server is asked for
		// the details of sms.xml under the selected path, and the answer arrives in
		// onFileFolderDetailsTaskCompleted.
		if(isfromShare != null) 
		{
			if(adapter.getCount()>0)
			{
				backupText.setText(adapter.getTotalSmsCount()+" SMS are shared");
				backupHeader.setVisibility(View.VISIBLE);
				backupText.setVisibility(View.VISIBLE);
			}
		}
		else 
		{
			detTask = new FileFolderDetailsTask(act.getApplicationContext(),this);
			detTask.setPath(strSelectedDrivePath+"/sms.xml");
			detTask.execute();
		}
	}
	public void updateBackupHeaderWithTimeAndCount(String backup_time)
	{
		try
		{
			if(backup_time!=null)
			{
			   // Only the text before the first space is shown; split never returns null, so the s
			   // null check never fails.
			   String[] s=backup_time.split(" ");
			   String date="";
			   if(s!=null)
			      date=s[0];
			   int totalSmsCount=adapter.getTotalSmsCount();
			   backupText.setText(totalSmsCount+" SMS backed up on "+date);				
			   backupHeader.setVisibility(View.VISIBLE);
			   backupText.setVisibility(View.VISIBLE);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			
			
		}
	}
	/**
	 * Returns 0 before any loader has built the adapter.
	 */
	public int getAdapterCount()
	{
		int count=0;
		if(adapter != null)
		{
			count=adapter.getCount();
		}
		return count;
	}


	public void progressUpdate(int restoredsmsitemcount,int totalsmscount,Context ctx,int totalthreadcount,int restoredthreadcount)
	{

		Application a = act.getApplication();
		Context context = act.getApplicationContext();
		NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);

		// Integer division gives whole percents: 7 of 30 messages is 700 / 30 = 23. The thread
		// number shown is the zero-based index, so the first thread of three reads "0/3".
		int percentcomplete =  Math.round(((restoredsmsitemcount * 100) / totalsmscount));

		long when = System.currentTimeMillis();

		NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, "435263");
		builder.setSmallIcon(R.drawable.ibackup_logo_ticker);
		builder.setContentTitle("IBackup");
		builder.setContentText("Sms Threads: "+restoredthreadcount+"/"+totalthreadcount+" Messages: "+restoredsmsitemcount);
		builder.setStyle(new NotificationCompat.BigTextStyle().bigText("Sms Threads: "+restoredthreadcount+"/"+totalthreadcount+" Messages: "+restoredsmsitemcount));
		builder.setWhen(when);
		builder.setProgress(100, percentcomplete, false);
		builder.setOnlyAlertOnce(true);
		builder.setOngoing(false);

		Intent i = new Intent(ctx, FileListActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, i,PendingIntent.FLAG_UPDATE_CURRENT);

		builder.setContentIntent(contentIntent);

		Utility.createNotificationsForOreoAndAbove(nm, "435263", "Backup");
		// Notification id 1 is reused, so each update replaces the previous one rather than
		// stacking.
		if(nm != null)
			nm.notify(1, builder.build());
	}

}
