/*
 * Shows, in a dialog, the stored versions of a drive's call log backup and passes the one the user
 * picks back to the host activity. onCreateView reads the drive arguments, binds an OrderAdapter
 * to an empty list and starts ListVersionTask. The task's background step, getVersionForCallLog,
 * posts the stored credentials and "<drive path>/calllogs.xml" to the server's getVersions
 * endpoint through OpenHttpConnectionForSMSVersion. It then parses the XML reply into rows of
 * version, last-modified text and size. When the task finishes on the main thread, onTaskCompleted
 * copies those rows into the adapter, sorts them newest first and puts a "Latest Backup" row on
 * top, or shows a message for the error text; a tap on a row goes to the host through
 * VersionClickListenerCalllog and closes the dialog.
 */
package com.dordero.android.ibackup.activity.calllogs;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.dordero.android.ibackup.activity.BaseFragment;
import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.util.HttpUtils;
import com.dordero.android.ibackup.activity.util.Utility;
import com.dordero.android.ibackup.activity.util.XMLParser;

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
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

public class VersionListingCalllogFragment extends BaseFragment {
	/**
	 * Set in onAttach from the host activity; attachment fails if the host does not implement the
	 * interface.
	 */
	private VersionClickListenerCalllog versionClickListener = null;
	private File root = null;
	private String strDeleteFile = "";
	/**
	 * Rows for the list; each is an ArrayList of version, last-modified text and size. The adapter
	 * keeps the list created in onCreateView, while getVersionForCallLog assigns a fresh list here
	 * on success, which is why onTaskCompleted copies entries across instead of relying on a
	 * shared reference.
	 */
	private ArrayList<Object> m_orders = null;
	private ArrayList<String> tpm_orders = null;
	private String strPassword = "";
	private String strUsername = "";
	private XMLParser parser = null;
	private SharedPreferences settings = null;
	/**
	 * Drive path from the "drivepath" argument; the versions request asks for "calllogs.xml" under
	 * it, and the click callback passes it on unchanged.
	 */
	private String strSelectedDrivePath = "";
	String strHostID = "";
	private String strResponse = "";
	String strCommonPath = "";
	String strTotalFiles = "0";
	private ArrayList<Hashtable<String, String>> listTotalData = null;
	private Hashtable<String, String> tempTableData = null;
	private ListView lv = null;

	/**
	 * Only "mac" or "evs" change behaviour: the host id becomes "0" in onCreateView, and for "evs"
	 * downloadCallLogXML takes its private key from the stored encrypted password.
	 */
	private String acctType = "";
	View footerView = null;

	/**
	 * Value of the RESTORE_STATUS response header, set by OpenHttpConnectionForPrivateXMLDownload
	 * with a missing header turned into "". downloadCallLogXML reads it right after that call to
	 * choose between saving the body and parsing it as an error.
	 */
	private String strRestoreStatus = null;

	ArrayList<Object> pageResult = null;

	private OrderAdapter m_adapter;

	private String selectedDriveName = "";
	/**
	 * Together with isBackedup this comes from the arguments and decides which stored backup time,
	 * if any, becomes the "Latest Backup" row.
	 */
	private boolean isMyPhone = false;
	private TextView textEmpty = null;
	/**
	 * Kept so onTaskCompleted can read the result string the background load produced.
	 */
	private ListVersionTask versionTask = null;
	private String strResultData = "";
	private FragmentActivity ofragActivity = null;
	Activity oActivity = null;

	AdapterView.AdapterContextMenuInfo info = null;

	TelephonyManager mTelephonyMgr = null;
	String strDeviceID = "";
	String strDeviceName = "";
	private Boolean isBackedup=false;
	private String strSyncEnabled = "";

	Context context;
	
	/**
	 * Implemented by the host activity; receives the chosen row's last-modified text, the drive
	 * path, the version ("0" for the latest-backup row) and the drive name.
	 */
	interface VersionClickListenerCalllog {
		public void onVersionClickReload(String last_modified,
										 String driveSourcePath, String version_to_download, String strDriveName);
	}

	/* Overriden method */
	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);

		try {

			// The cast fails unless the host implements the callback, and the ClassCastException
			// is rethrown with a message naming the activity. The application context kept below
			// is the one getServerThreadCall later hands to HttpUtils.
			versionClickListener = (VersionClickListenerCalllog) activity;
			oActivity = activity;
			context = oActivity.getApplicationContext();

		} catch (ClassCastException e) {

			throw new ClassCastException(activity.toString()
					+ " must implement On Verion Reload Listener");
		}
	}

	/* Overriden method */
	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {

		Bundle mArgs = getArguments();

		settings = getActivity().getSharedPreferences("IBackupPrefFile",
				Context.MODE_PRIVATE);

		// The fragment runs as a dialog, and touches outside it do not dismiss it.
		getDialog().setCanceledOnTouchOutside(false);
		getDialog().setTitle("Versions");

		if (mArgs != null) {

			strSelectedDrivePath = mArgs.getString("drivepath");
			strHostID = mArgs.getString("hostid");
			selectedDriveName = mArgs.getString("drivename");
			// A missing flag keeps the field's current value, which is false unless it was set
			// earlier.
			isMyPhone = mArgs.getBoolean("ismyphone", isMyPhone);
			isBackedup = mArgs.getBoolean("isbackedup", isBackedup);
		}

		// For mac and evs accounts the host id is forced to "0", whatever the arguments gave.
		if (acctType.equalsIgnoreCase("mac")
				|| acctType.equalsIgnoreCase("evs")) {
			strHostID = "0";
		}

		ofragActivity = getActivity();

		View mParent = inflater.inflate(R.layout.contactversion, null);

		textEmpty = (TextView) mParent.findViewById(R.id.empty);

		// Starts empty; the adapter keeps this exact list, and the loaded rows are later copied
		// into it.
		m_orders = new ArrayList<Object>();
		this.m_adapter = new OrderAdapter(getActivity()
				.getApplicationContext(), R.layout.calllogdata, m_orders);

		lv = (ListView) mParent.findViewById(android.R.id.list);

		lv.setAdapter(this.m_adapter);
		lv.setTextFilterEnabled(true);
		lv.setItemsCanFocus(true);
		lv.setFastScrollEnabled(true);

		pageResult = new ArrayList<Object>();

		// Each list item is an ArrayList row, so the click hands it straight to
		// displaycalllogScreen.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {

				displaycalllogScreen((ArrayList<Object>) lv
						.getItemAtPosition(arg2));

			}
		});

		// The load starts as soon as the view is built; the list stays empty with "Loading..."
		// shown until onTaskCompleted fills it.
		versionTask = new ListVersionTask(VersionListingCalllogFragment.this);
		versionTask.execute();

		return mParent;
	}

	/*
	 * calllog details
	 */

	@SuppressWarnings("unchecked")
	private void displaycalllogScreen(final ArrayList<Object> alFileDetails) {

		// Row index 1 is the last-modified text and index 0 the version, passed in the order the
		// callback declares. The dialog closes right after, so only one version can be chosen per
		// showing.
		versionClickListener.onVersionClickReload(
				alFileDetails.get(1).toString(), strSelectedDrivePath,
				alFileDetails.get(0).toString(), selectedDriveName);

		dismiss();

	}

	/**
	 * Adapter for the version list
	 */
	private class OrderAdapter extends BaseAdapter {

		/**
		 * This is the fragment's list from onCreateView, so adds here change that list too.
		 */
		private ArrayList<Object> items;

		public void add(Object object) {

			items.add(object);
		}

		public void add(int index, Object object) {

			items.add(index, object);
		}

		/**
		 * Called after the loaded rows are copied in and before the "Latest Backup" row is
		 * inserted at index 0, so that row stays first.
		 */
		public void desc_sort() {

			Collections.sort(items, desc_compar);
		}

		/**
		 * Versions are compared as text, so the length check makes longer strings count as larger.
		 * "10" against "9" gives 1 - 2 = -1, so "10" comes first; for equal lengths, lhs "12" and
		 * rhs "15" give "15".compareTo("12") > 0, so "15" comes first. Digit strings without
		 * leading zeros thus sort by falling number.
		 */
		Comparator<Object> desc_compar = new Comparator<Object>() {
			@Override
			public int compare(Object lhs, Object rhs) {

				ArrayList<Object> alVerValue = (ArrayList<Object>) lhs;
				ArrayList<Object> alVerValue2 = (ArrayList<Object>) rhs;
				// Newest first: a longer number is the larger one.
				if (alVerValue.get(0).toString().length() != alVerValue2.get(0).toString().length())
					return alVerValue2.get(0).toString().length() - alVerValue.get(0).toString().length();
				return alVerValue2.get(0).toString().compareTo(alVerValue.get(0).toString());
			}
		};

		/**
		 * Plain text order without the length step, so "10" sorts before "9" here.
		 */
		Comparator<Object> asc_compar = new Comparator<Object>() {
			@Override
			public int compare(Object lhs, Object rhs) {

				ArrayList<Object> alVerValue = (ArrayList<Object>) lhs;
				ArrayList<Object> alVerValue2 = (ArrayList<Object>) rhs;
				return alVerValue.get(0).toString().compareTo(alVerValue2.get(0).toString());
			}
		};

		// LayoutInflater
		LayoutInflater vi;

		/**
		 * The layout id argument is not kept; getView always inflates contactversiondata.
		 */
		public OrderAdapter(Context context, int textViewResourceId,
				ArrayList<Object> items) {
			this.items = items;
			vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;
			// Reuses a recycled row view when the list supplies one and inflates a new one only
			// otherwise.
			if (v == null) {
				v = vi.inflate(R.layout.contactversiondata, null);
			}

			ArrayList<?> alData = (ArrayList<?>) this.getItem(position);

			// A row needs at least two entries, the version and then the last-modified text.
			if (alData != null && alData.size() > 0) {

				TextView tvVersionValue = (TextView) v
						.findViewById(R.id.id_version_value);
				TextView tvLastmodified = (TextView) v
						.findViewById(R.id.id_version_last_backup);

				String strVersion = alData.get(0).toString();
				String strLastmodified = alData.get(1).toString();
				// Version "0" is the marker row that onTaskCompleted adds for the last backup
				// time, so it is shown as "Latest Backup" instead of a number.
				tvVersionValue.setText(strVersion.equalsIgnoreCase("0") ? "Latest Backup"
						: "Version " + strVersion);
				tvLastmodified.setText(strLastmodified);
			}
			return v;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int arg0) {

			return items.get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			// Every row reports id 0; the click listener works from the position, not the id.
			return 0;
		}

	}

	/*
	 * Loads the call log versions in the background
	 */
	private class ListVersionTask extends AsyncTask<Uri, Void, Void> {

		/**
		 * Fragment that receives the completion call; setActivity can replace it.
		 */
		private VersionListingCalllogFragment activity;
		private String strResult = "";
		/**
		 * Set in onPostExecute so that a fragment attached later through setActivity still gets
		 * the completion call.
		 */
		private boolean completed;

		private ListVersionTask(VersionListingCalllogFragment activity) {

			this.activity = activity;
		}

		public String getResult() {
			return strResult;
		}

		@Override
		protected void onPreExecute() {
			// The placeholder text shows only while the list has nothing in it.
			if (m_adapter.isEmpty()) {
				textEmpty.setText("Loading...");
			}
		}

		@Override
		protected Void doInBackground(Uri... params) {

			// Runs off the main thread. The fields that getVersionForCallLog fills, m_orders among
			// them, are read only after onPostExecute, on the main thread.
			strResult = getVersionForCallLog(strSelectedDrivePath+"/calllogs.xml");
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Clears the placeholder before onTaskCompleted, which may set "No Versions" on
			// failure.
			textEmpty.setText("");
			completed = true;
			notifyActivityTaskCompleted();
		}

		/**
		 * Replaces the receiving fragment and, if the load has already finished, delivers the
		 * completion to it right away.
		 */
		private void setActivity(VersionListingCalllogFragment activity) {
			this.activity = activity;
			if (completed) {
				notifyActivityTaskCompleted();
			}
		}

		private void notifyActivityTaskCompleted() {
			if (null != activity) {

				// Hands the result back to the fragment
				activity.onTaskCompleted();
			}
		}
	}

	/* onTaskCompleted method */
	private void onTaskCompleted() {

		// The fragment may have been detached while the request ran; nothing is touched in that
		// case.
		if (getActivity() == null) {
			return;
		}

		strResultData = versionTask.getResult();

		// "NO FILE VERSIONS FOUND" is handled like success, so the "Latest Backup" row can still
		// appear when the server lists no versions.
		if (strResultData.equalsIgnoreCase("SUCCESS")
				|| strResultData.equalsIgnoreCase("NO FILE VERSIONS FOUND")) {

			// On success m_orders is the list built by getVersionForCallLog, not the adapter's, so
			// its rows are copied into the adapter here.
			if (m_orders != null && m_orders.size() > 0) {
				for (int i = 0; i < m_orders.size(); i++) {
					m_adapter.add(m_orders.get(i));
				}
			}
			
			m_adapter.desc_sort();

			// latest backup date & time
			if(isMyPhone && isBackedup){
				ArrayList<Object> alVal = new ArrayList<Object>();
				String lastBackuptime = getActivity().getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE).getString("backupTimeCalllog", "");
				
				if(!lastBackuptime.equalsIgnoreCase("")){
					alVal.add(0, "0");
					alVal.add(1, lastBackuptime);
					alVal.add(2,"size");
					
					m_adapter.add(0, alVal);
				}
			
			}

			
			// For another device the time comes from "backupTimeCalllogForOtherDevice" instead,
			// and isBackedup is not consulted.
			if(isMyPhone == false){
				// latest backup date & time
				ArrayList<Object> alVal = new ArrayList<Object>();
				String lastBackuptime = getActivity().getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE).getString("backupTimeCalllogForOtherDevice", "");
				
				if(!lastBackuptime.equalsIgnoreCase("")){
					alVal.add(0, "0");
					alVal.add(1, lastBackuptime);
					alVal.add(2,"size");
					
					m_adapter.add(0, alVal);
				}
			
			}
			
			// Needed because rows were added to the backing list directly, with nothing telling
			// the ListView.
			m_adapter.notifyDataSetChanged();

		} else {

			// For these credential and account errors, Utility.deleteAlldata is called and a toast
			// asks for a valid username/email or password.
			if (strResultData.equalsIgnoreCase("invalid username or password")
					|| strResultData.equalsIgnoreCase("INVALID PASSWORD")) {

				Utility.deleteAlldata(getActivity());

				Toast.makeText(getActivity(),
						"Enter a valid username/email or password to access your account", Toast.LENGTH_SHORT)
						.show();
			} else if (strResultData.equalsIgnoreCase("you are trying to access a canceled account.")) {

				Utility.deleteAlldata(getActivity());

				Toast.makeText(getActivity(),
						"Enter a valid username/email or password to access your account", Toast.LENGTH_SHORT)
						.show();

			} else if (strResultData
					.indexOf("INVALID SERVER ADDRESS") != -1) {

				getServerThreadCall();

			} else if (strResultData.equalsIgnoreCase("AUTHENTICATION FAILED")) {

				Utility.deleteAlldata(getActivity().getApplicationContext());

				Utility.showToast(getActivity().getApplicationContext(),
						getActivity().getResources().getString(
								R.string.MSG_AUTHEHTICATION_FAILED));

			} else if (strResultData.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")) {

				Utility.deleteAlldata(getActivity().getApplicationContext());

				Utility.showToast(getActivity().getApplicationContext(),
						getActivity().getResources().getString(
								R.string.account_not_yet_configured));

			} else if (strResultData
					.indexOf("Your account is temporarily unavailable") != -1) {

				Utility.showToast(getActivity().getApplicationContext(), getActivity()
						.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));

			} else if (strResultData.equalsIgnoreCase("")) {

				Utility.showToast(getActivity().getApplicationContext(), getActivity()
						.getResources().getString(R.string.ERROR_NO_RESPONSE));

			} else {

				// Any other text is shown as it came from the server's error message or from the
				// catch blocks in getVersionForCallLog.
				if (ofragActivity.getApplicationContext() != null
						&& strResultData != null) {
					Toast.makeText(ofragActivity.getApplicationContext(),
							strResultData, Toast.LENGTH_SHORT).show();
				}
			}

			// Only failed loads reach this step, so the empty-list text depends on what the
			// adapter already holds.
			if (m_adapter.getCount() > 0) {

				textEmpty.setText("");
			} else {

				textEmpty.setText("No Versions");
			}
		}
	}

	/**
	 * Downloads strFileName from strFolderPath into Android/data/<package>/calllog/other on
	 * external storage and returns "SUCCESS" or a message string. The connection helper sets
	 * strRestoreStatus first; "ERROR" means the body is an XML error reply, not file content.
	 */
	private String downloadCallLogXML(String strFileName, String strFolderPath,
			String strVersionToDownload, String strPvtKey) 
	{
		String strResponse = "";
		InputStream oInputStream = null;
		BufferedInputStream oBufferedInputStream = null;
		FileOutputStream oFileOutputstream = null;
		root = Environment.getExternalStorageDirectory();
		File oDirectories = new File(root.getAbsolutePath() + "/Android/data/"
				+ getActivity().getApplication().getPackageName()+"/calllog/other");
		if (!oDirectories.exists()) {
			// The result of mkdirs is not checked; if the directory cannot be made, the
			// FileOutputStream below fails.
			oDirectories.mkdirs();
		}
		SharedPreferences settings = getActivity().getApplicationContext()
				.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
		strUsername = settings.getString("username", strUsername);
		strPassword = settings.getString("password", strPassword);
		// With no key given, the username is sent as the private key. For evs accounts the stored
		// encpassword replaces it, decrypted when non-empty, so an empty stored value sends no
		// key.
		if (strPvtKey == null || strPvtKey.equals("")) {
			strPvtKey = strUsername;
		}

		if (acctType.equalsIgnoreCase("evs")) {
			strPvtKey = settings.getString("encpassword", "");
			strPvtKey = strPvtKey == null ? "" : strPvtKey;
			if (strPvtKey != null && !strPvtKey.equalsIgnoreCase(""))
				strPvtKey = Utility.getDecryptedPvtKey(getActivity()
						.getApplicationContext(), strPvtKey);
		}
		String strEVSServerName = settings.getString("servername", "");

		// Both reads use the key "servername", so an unset value leaves the host part of the URL
		// empty.
		String strUrl = "https://"
				+ settings.getString("servername", strEVSServerName)
				+ "/evs/downloadFile";

		try {
			try {

				// The helper resets the "1" passed as the version to empty.
				oInputStream = OpenHttpConnectionForPrivateXMLDownload(
						strUrl, strUsername, strPassword, strFileName,
						strFolderPath, "1", strPvtKey);

				oBufferedInputStream = new BufferedInputStream(oInputStream);

				// strRestoreStatus cannot be null here, because the helper turns a missing header
				// into "".
				if (strRestoreStatus.equalsIgnoreCase("ERROR")) {
					ByteArrayOutputStream bo = new ByteArrayOutputStream();
					int i;
					// An error reply is read byte by byte into memory and decoded as UTF-8 before
					// parsing.
					while ((i = oInputStream.read()) != -1)
					{
						bo.write(i);
					}

					byte[] byteArray = bo.toByteArray();
					strResponse = new String(byteArray, "UTF-8");
					if (!strResponse.trim().equals("")) {
						parser = new XMLParser(
								8,
								getActivity().getApplicationContext());
						parser.parseDocument(strResponse);
						// The local strResponse shadows the field, so the parser's status goes to
						// the field through this while the returned message goes to the local.
						this.strResponse = parser.getResponse();
						if ((parser.getErrorMessage())
								.equalsIgnoreCase("invalid username or password")) {
							strResponse = "Enter a valid username/email or password to access your account";
						} else if (parser.getErrorMessage().indexOf(
								"INVALID SERVER ADDRESS") != -1) {
							strResponse = "";
							getServerThreadCall();
						} else {
							strResponse = parser.getErrorMessage();
						}
					} else {
						strResponse = "Server not responding";
					}
				} else {
					try {
						// The path of the saved file is kept in strDeleteFile.
						strDeleteFile = oDirectories + "/" + strFileName;
						oFileOutputstream = new FileOutputStream(strDeleteFile);
					} catch (Exception e) {
					}

					int read = 0;
					byte[] buffer = new byte[1024];
					// Copies the body to the file in 1024-byte chunks until the stream reports end
					// of data.
					while ((read = oBufferedInputStream.read(buffer)) > 0) {
						oFileOutputstream.write(buffer, 0, read);
					}
					oInputStream.close();
					oBufferedInputStream.close();
					oFileOutputstream.close();
					strResponse = "SUCCESS";
				}

			} catch (ClientProtocolException e) {
				strResponse = "Protocol not working(401 Unauthorised.) ";
			} catch (MalformedURLException e) {
				strResponse = "Invalid Url";
			} catch (ProtocolException e) {
				strResponse = "Protocol not working(2000 Connection failed.) ";
			} catch (FileNotFoundException e) {
				strResponse = "Unable to download the file";
			} catch (Exception e) {
				strResponse = "Operation failed.Try again.";
			}

		} finally {
			// Either stream may be null or already closed. Any exception here is ignored, and the
			// output stream is not closed if closing the input throws.
			try {
				oInputStream.close();
				oFileOutputstream.close();
			} catch (Exception Squish) {
			}
		}
		return strResponse;
	}

	/**
	 * Posts uid, pwd, the path (folder + "/" + file), an empty version and, when non-empty, pvtkey
	 * as URL-encoded form data over HTTPS with the client-certificate socket factory, and returns
	 * the response stream. strFirstName and strLastName carry the username and password.
	 */
	private InputStream OpenHttpConnectionForPrivateXMLDownload(
			String strActualUrl, String strFirstName, String strLastName,
			String strFileName, String strFolderPath, String strVersion,
			String strPvtKey) throws IOException {
		try {
			// The version parameter is cleared, so each request sends "version=" with no value.
			strVersion = "";
			if (strPvtKey == null) {
				strPvtKey = "";
			}
			String myPostData = "uid=" + URLEncoder.encode(strFirstName, "UTF-8")
					+ "&pwd=" + URLEncoder.encode(strLastName, "UTF-8") + "&p="
					+ URLEncoder.encode(strFolderPath + "/" + strFileName, "UTF-8")
					+ "&version=" + URLEncoder.encode(strVersion, "UTF-8");

			if (!strPvtKey.equals("")) {
				myPostData += "&pvtkey="
						+ URLEncoder.encode(strPvtKey, "UTF-8");
			}

			URL url = new URL(strActualUrl);
			// The cast assumes an https URL, which is what both callers build.
			HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
			try {
				con.setSSLSocketFactory(Utility
						.getSSLSocketFactory_Certificate(getActivity()
								.getApplicationContext()));
			} catch (CertificateException e) {
				throw new IOException(
						getActivity()
								.getApplicationContext()
								.getResources()
								.getString(
										R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(
						getActivity()
								.getApplicationContext()
								.getResources()
								.getString(
										R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(
						getActivity()
								.getApplicationContext()
								.getResources()
								.getString(
										R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				throw new IOException(
						getActivity()
								.getApplicationContext()
								.getResources()
								.getString(
										R.string.client_certificate_exception));
			}
			con.setRequestMethod("POST");
			con.setRequestProperty("Accept-Encoding", "gzip");
			con.setUseCaches(false);
			con.setDoInput(true);
			con.setDoOutput(true);
			// Send post request
			DataOutputStream wr = new DataOutputStream(con.getOutputStream());
			// writeBytes writes one byte per char, which loses nothing here because URLEncoder
			// output is ASCII.
			wr.writeBytes(myPostData);
			wr.flush();
			wr.close();

			// Read after the request body is sent and stored for downloadCallLogXML.
			strRestoreStatus = con.getHeaderField("RESTORE_STATUS");

			strRestoreStatus = (strRestoreStatus == null) ? ""
					: strRestoreStatus;

			InputStream responseStream = con.getInputStream();
			String contentEncoding = con.getContentEncoding();

			// gzip was requested, so the body is unwrapped when the server marks it gzip-encoded;
			// any other encoding passes through as is.
			return (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) ? new GZIPInputStream(
					responseStream) : responseStream;
		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			throw new IOException("No Internet Connection");
		}
	}

	/**
	 * Runs HttpUtils.getServerAddress with the stored username and password on a new thread,
	 * keeping that call off the caller's thread. Nothing here waits for it or reads its result.
	 */
	private void getServerThreadCall() {

		Thread splashThread = new Thread() {

			public void run() {

				SharedPreferences settings = getActivity().getSharedPreferences(
						"IBackupPrefFile", Context.MODE_PRIVATE);
				HttpUtils.getServerAddress(
						settings.getString("username", ""),
						settings.getString("password", ""),
						context);
			}
		};
		// Start thread
		splashThread.start();
	}
	
	/**
	 * Loads the version list for strPath and returns "SUCCESS", the server's error message or a
	 * fixed text. On success it fills m_orders, strCommonPath and strTotalFiles. It runs on the
	 * task's background thread.
	 */
	private String getVersionForCallLog(String strPath) {
		 
		settings = getActivity().getSharedPreferences("IBackupPrefFile",
				Context.MODE_PRIVATE);
		 
		strUsername = settings.getString("username", strUsername);
		strPassword = settings.getString("password", strPassword);
		 
		String strPVTKey = settings.getString("encpassword", "");
		 
		strPVTKey = (strPVTKey == null) ? "" : strPVTKey;
		// A stored encpassword is decrypted and sent as the private key; with none stored, no key
		// is sent.
		if (strPVTKey != null && !strPVTKey.equalsIgnoreCase(""))
			strPVTKey = Utility.getDecryptedPvtKey(getActivity()
					.getApplicationContext(), strPVTKey);

		String strDownloadResponse = "";
		String strServernameTmp = settings.getString("servername", "");
		String strUrl = "https://"
				+ settings.getString("servername", strServernameTmp)
				+ "/sc/evs/getVersions";
		InputStream oInputStream = null;
		ByteArrayOutputStream oByteArrayoutStream = null;
		
		try
		{
			oInputStream = OpenHttpConnectionForSMSVersion(strUrl, strUsername, strPassword,strPath,strPVTKey);
			
			oByteArrayoutStream = new ByteArrayOutputStream(); 
            byte[] oBuffer = new byte[1024];
            // Reads the whole reply into memory in 1024-byte chunks until end of stream, then
            // decodes it as UTF-8.
            while (true) 
            {
                int read = oInputStream.read(oBuffer);
                if (read < 0) 
                {
                    break;
                }
                oByteArrayoutStream.write(oBuffer, 0, read);
            }
            byte[]byteArray=oByteArrayoutStream.toByteArray();
            // Converting xml to string
            strDownloadResponse = new String(byteArray,"UTF-8");

			if (!strDownloadResponse.trim().equals("")) {

				parser = new XMLParser(8,
						getActivity().getApplicationContext());
				parser.parseDocument(strDownloadResponse);
				strResponse = parser.getResponse();

				// getResponse gives the status, and only an exact "SUCCESS" builds rows.
				if (strResponse.equals("SUCCESS")) {

					listTotalData = parser.getTotalList(); 

					m_orders = new ArrayList<Object>();

					String lastModifiedValue = "";
					String versionValue = "";
					String sizeValue="";

					// Example: three tables give path and fcount from the first and two rows from
					// the others. Each row is inserted at index 0, so rows end up in reverse
					// order, and desc_sort in onTaskCompleted sets the final order.
					for (int iCounter = 0; iCounter < listTotalData.size(); iCounter++) {

						tempTableData = new Hashtable<String, String>();
						tempTableData = listTotalData.get(iCounter);
						// The first table is a header with the common path and file count, not a
						// version.
						if (iCounter == 0) {

							strCommonPath = tempTableData.get("path");
							strTotalFiles = tempTableData.get("fcount");

						} else {

							tpm_orders = new ArrayList<String>();
							lastModifiedValue = tempTableData.get("lmd");
							versionValue = tempTableData.get("ver");
							sizeValue = tempTableData.get("size");
						}

						if (iCounter > 0) {
							tpm_orders.add(0, versionValue);
							tpm_orders.add(1, lastModifiedValue);
							tpm_orders.add(2,sizeValue);
							m_orders.add(0, tpm_orders);
						}
					}

					strDownloadResponse = "SUCCESS";

				} else {
					// The server lookup starts in the background and an empty result is returned,
					// which onTaskCompleted reports as no response.
					if (strResponse.indexOf("INVALID SERVER ADDRESS") != -1) {
						strDownloadResponse = "";
						getServerThreadCall();
					} else if (strResponse.equalsIgnoreCase("FAIL")) {
						// Both branches return the parser's error message.
						if (parser
								.getErrorMessage()
								.equalsIgnoreCase(
										"invalid username or password")) {
							strDownloadResponse = parser.getErrorMessage();
						} else {
							strDownloadResponse = parser.getErrorMessage();
						}
					} else if (strResponse.equalsIgnoreCase("")) {
						strDownloadResponse = "Server not responding";
					} else {
						strDownloadResponse = parser.getErrorMessage();
					}
				}
			}
			else 
			{
                strDownloadResponse = "";
            }
		}catch (ClientProtocolException e) 
		{
			strDownloadResponse = "Protocol not working(401 Unauthorised.) ";
		}catch (NullPointerException e) 
		{
			// Any NullPointerException during the request or parsing yields an empty result.
			strDownloadResponse = "";
		}catch (IOException e) 
		{
			strDownloadResponse = "No Internet Connection";
		}catch (Exception e)
		{
			strDownloadResponse = "Operation failed.Try again.";
		}
		finally 
		{
        	// oInputStream stays null when the connection helper throws. The resulting
        	// NullPointerException is swallowed, which also skips closing the byte buffer.
        	try
        	{
        		oInputStream.close();
        		oByteArrayoutStream.close();
        	}
        	catch(Exception Squish)
        	{
        		
        	}
        }
		return strDownloadResponse;

	}
	
	/**
	 * Posts uid, pwd, the file path and, when non-empty, pvtkey as URL-encoded form data to the
	 * getVersions URL and returns the response stream, unwrapped when the server used gzip. Errors
	 * follow the same rule as the download helper: ClientProtocolException keeps its message, and
	 * any other IOException becomes "No Internet Connection".
	 */
	private InputStream OpenHttpConnectionForSMSVersion(String strActualUrl,String strFirstName, String strLastName,String strFilePath,String strPvtKey) throws IOException {
			
		try {
				
			if (strPvtKey == null) {
					strPvtKey = "";
			}
				
			String myPostData = "uid=" + URLEncoder.encode(strFirstName, "UTF-8")
						+ "&pwd=" + URLEncoder.encode(strLastName, "UTF-8")
						+ "&p=" + URLEncoder.encode(strFilePath, "UTF-8");

			if (!strPvtKey.equals("")) {
				myPostData += "&pvtkey="
						+ URLEncoder.encode(strPvtKey, "UTF-8");
			}
				
			URL url = new URL(strActualUrl);
				HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
	
				try {
					con.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(getActivity().getApplicationContext()));
				} catch(CertificateException e) {
					throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
				} catch(NoSuchAlgorithmException e) {
					throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
				} catch(KeyStoreException e) {
					throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
				} catch(KeyManagementException e) {
					throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
				}
			
				con.setRequestMethod("POST");
				con.setRequestProperty("Accept-Encoding", "gzip");
				con.setUseCaches(false);
				con.setDoInput(true);
				con.setDoOutput(true);
				// Send post request
				DataOutputStream wr = new DataOutputStream(con.getOutputStream());
				wr.writeBytes(myPostData);
				wr.flush();
				wr.close();
	
				InputStream responseStream=con.getInputStream();
				String contentEncoding=con.getContentEncoding();
	
				return (contentEncoding!=null && contentEncoding.equalsIgnoreCase("gzip"))?new GZIPInputStream(responseStream):responseStream;
			} catch(ClientProtocolException e) {
				throw new ClientProtocolException(e.getMessage());
			} catch(IOException e) {
				throw new IOException("No Internet Connection");
			}
	}// end of OpenHttpConnectionForSMSVersion 

}
