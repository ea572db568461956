/*
 * Dialog fragment that lists the stored versions of one backed-up file and opens the chosen
 * version. onCreateView reads the drive and file arguments, binds OrderAdapter to m_orders and
 * starts GetFileVersions with the file path. On a background thread that task calls
 * getVersionForFile, which POSTs the stored credentials and the path, parses the XML reply and
 * builds a fresh m_orders of [version, time, size] lists. onPostExecute then calls
 * onVersionTaskCompleted on the UI thread. It copies those entries into the adapter and sorts
 * them, or turns error texts into data wipes, toasts or a server address refresh. Tapping a row
 * closes the dialog and passes that version to PagerFragment.
 */
package com.dordero.android.ibackup.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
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

import com.dordero.android.ibackup.activity.util.HttpUtils;
import com.dordero.android.ibackup.activity.util.Utility;
import com.dordero.android.ibackup.activity.util.XMLParser;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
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

public class FileVersionListingFragment extends BaseFragment {
	private OrderAdapter m_adapter;
	private ArrayList<Object> m_orders = null;
	SharedPreferences settings = null;
	private String strSelectedDrivePath = "";
	private ListView lv = null;
	private String strFileName = "";
	private String strFilePath = "";
	private String strIsFromSync = "0";
	View footerView = null;
	ArrayList<Object> pageResult = null;
	String selectedDriveName = "";
	private TextView textEmpty = null;
	private GetFileVersions versionTask = null;
	private String strResultData = "";
	private FragmentActivity ofragActivity = null;
	AdapterView.AdapterContextMenuInfo info = null;
	TelephonyManager mTelephonyMgr = null;
	String strDeviceID = "";
	String strDeviceName = "";
	private ArrayList<Hashtable<String, String>> listTotalData = null;
	private Hashtable<String, String> tempTableData = null;
	private ArrayList<String> tpm_orders = null;
	String strCommonPath = "";
	String strTotalFiles = "0";
	Context context;
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Bundle args = getArguments();
		settings = getActivity().getSharedPreferences("IBackupPrefFile", 0);
		// Touches outside the dialog do not close it, so the list stays until a version is picked
		// or the dialog is dismissed.
		getDialog().setCanceledOnTouchOutside(false);
		getDialog().setTitle("Versions");
		if (args != null) {
			// drivepath,drivename,filename,filepath,is_fromSync
			strSelectedDrivePath = args.getString("drivepath");
			selectedDriveName = args.getString("drivename");
			strFileName = args.getString("filename");
			strFilePath = args.getString("filepath");
			strIsFromSync = args.getString("is_fromSync");

		}
		// A missing "is_fromSync" argument defaults to "0".
		if (strIsFromSync == null) {
			strIsFromSync = "0";
		}
		View view = inflater.inflate(R.layout.contactversion, null);
		textEmpty = (TextView) view.findViewById(R.id.empty);
		// This first list is the adapter's backing list for good; getVersionForFile later replaces
		// m_orders with a new list whose entries are then copied into this one.
		m_orders = new ArrayList<Object>();
		
		this.m_adapter = new OrderAdapter(getActivity()
				.getApplicationContext(), R.layout.contactdata, m_orders);
		lv = (ListView) view.findViewById(android.R.id.list);
		lv.setAdapter(this.m_adapter);
		lv.setTextFilterEnabled(true);
		lv.setItemsCanFocus(true);
		lv.setFastScrollEnabled(true);
		pageResult = new ArrayList<Object>();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			
			
			 // Each row item is a [version, time, size] list, and only its version is used when
			 // opening the file.
			 ArrayList<Object> obj_files = (ArrayList<Object>)
			 lv.getItemAtPosition(position); 
			 displayfilewithversion(obj_files); 
		
				}
		});
		versionTask = new GetFileVersions(getActivity()
				.getApplicationContext(), this);

		// API level 14 is the first with executeOnExecutor, so older devices fall back to execute.
		if (Build.VERSION.SDK_INT >= 14) {
			versionTask
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, strFilePath);
		} else {
			versionTask.execute(strFilePath);
		}
		return view;

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		ofragActivity = (FragmentActivity) activity;
		context =  activity.getApplicationContext();
	}

	public interface FileVersionClickListener {
		public void onFileVersionClickReload(String drivename, String filename,
				String relativePath, String isVersion);
	}

	/**
	 * The dialog closes first. The PagerFragment is then looked up in the detail container, or in
	 * the list container if there is none.
	 */
	private void displayfilewithversion(ArrayList<Object> obj_files) {
		this.dismiss();
		PagerFragment filePagerFragment;
		if (getFragmentManager().findFragmentById(R.id.id_detailfragment) != null) {
			filePagerFragment = (PagerFragment) getFragmentManager()
					.findFragmentById(R.id.id_detailfragment);
		} else {
			filePagerFragment = (PagerFragment) getFragmentManager()
					.findFragmentById(R.id.id_listfragment);
		}

		// The version text, such as "3", selects which stored copy openFile shows.
		filePagerFragment.openFile(strFileName, strFilePath,
				strSelectedDrivePath, obj_files.get(0).toString());

	}

	/**
	 * Runs on the UI thread after the background fetch. It reads the shared m_orders only at this
	 * point, once the fetch has finished.
	 */
	public void onVersionTaskCompleted() {
		strResultData = versionTask.getResult();

		// An empty version list is a normal outcome and goes through the same path as success.
		if (strResultData.equalsIgnoreCase("SUCCESS")
				|| strResultData.equalsIgnoreCase("NO FILE VERSIONS FOUND")) {
			if (m_orders != null) {
				if (m_orders.size() > 0) {
					// m_orders now points to the list built in the background, so its entries are
					// appended to the adapter's own list.
					for (int i = 0; i < m_orders.size(); i++) {
						m_adapter.add(m_orders.get(i));

					}

				}
			}
			// Sorting happens before the insert below, so the extra entry stays at index 0
			// whatever its version.
			m_adapter.desc_sort();
			
			ArrayList<String> arrayList = new ArrayList<String>();
			SharedPreferences preferences = ofragActivity
					.getSharedPreferences("IBackupPrefFile",
							Context.MODE_PRIVATE);
			String backupTimeForOtherDevice = preferences.getString(
					"backupTimeForOtherDevice", "");
			// When another device's backup time is stored, a row with version "0" and that time
			// goes on top. Its third element is the literal "size".
			if (!backupTimeForOtherDevice.equalsIgnoreCase("")) {
				arrayList.add(0, "0");
				arrayList.add(1, backupTimeForOtherDevice);
				arrayList.add(2, "size");
				m_adapter.add(0,arrayList);
			}

			m_adapter.notifyDataSetChanged();
			// Returning here skips the label update below, so the label stays cleared as
			// onPostExecute left it.
			return;
		}
		
		else if (strResultData
				.equalsIgnoreCase("invalid username or password")
				|| strResultData.equalsIgnoreCase("INVALID PASSWORD")) {
			// Credential and cancelled-account errors wipe the stored data with
			// Utility.deleteAlldata and ask the user to sign in again.
			Utility.deleteAlldata(ofragActivity);
			Toast.makeText(
					ofragActivity,
					"Enter a valid username/email or password to access your account",
					Toast.LENGTH_SHORT).show();
		} else if (strResultData
				.equalsIgnoreCase("you are trying to access a canceled account.")) {
			Utility.deleteAlldata(ofragActivity);
			Toast.makeText(
					ofragActivity,
					"Enter a valid username/email or password to access your account",
					Toast.LENGTH_SHORT).show();
		} else if (strResultData.indexOf("INVALID SERVER ADDRESS") != -1) {
			// An invalid server address starts a background lookup of the address instead of
			// showing a message.
			getServerThreadCall();
		} else if (strResultData.equalsIgnoreCase("AUTHENTICATION FAILED")) {
			Utility.deleteAlldata(ofragActivity.getApplicationContext());
			Utility.showToast(
					ofragActivity.getApplicationContext(),
					ofragActivity.getResources().getString(
							R.string.MSG_AUTHEHTICATION_FAILED));
		}else if (strResultData.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")) {
			Utility.deleteAlldata(ofragActivity.getApplicationContext());
			Utility.showToast(
					ofragActivity.getApplicationContext(),
					ofragActivity.getResources().getString(
							R.string.account_not_yet_configured));
		}else if (strResultData.indexOf("Your account is temporarily unavailable") != -1) {
			Utility.showToast(ofragActivity, ofragActivity.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));

		}else {
			// Any other non-empty text is shown as it is. An empty result, from a null pointer or
			// an address refresh, shows nothing.
			if (!strResultData.equalsIgnoreCase("")) {
				if (ofragActivity.getApplicationContext() != null) {
					if (strResultData != null) {
						Toast.makeText(ofragActivity.getApplicationContext(),
								strResultData, Toast.LENGTH_SHORT).show();
					}
				}
			}
		}

		// Only failures reach this point, so the label reads "No Versions" unless earlier entries
		// are still listed.
		if (m_adapter.getCount() > 0) {
			textEmpty.setText("");
		} else {
			textEmpty.setText("No Versions");
		}
	}

	/**
	 * Takes the file path as its only parameter and keeps the text result in strResult for
	 * onVersionTaskCompleted.
	 */
	private class GetFileVersions extends AsyncTask<String, Void, Void> {

		private FileVersionListingFragment activity;

		private boolean completed;

		private String strResult = "";

		private GetFileVersions(final Context ctx,
				final FileVersionListingFragment act) {

			this.activity = act;

		}

		public String getResult() {

			return strResult;

		}

		protected void onPreExecute() {
			// "Loading..." is shown only when the list has nothing in it yet.
			if (m_adapter.isEmpty()) {
				textEmpty.setText("Loading...");
			}

		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				// An exception leaves strResult as "", which the completion handler treats as a
				// silent failure.
				strResult = getVersionForFile(params[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {
			textEmpty.setText("");
			// The completed flag lets setActivity deliver the result again when a fragment is
			// attached after the task has already finished.
			completed = true;
			notifyActivityTaskCompleted();

		}

		private void setActivity(final FileVersionListingFragment act) {

			this.activity = act;
			if (completed) {
				notifyActivityTaskCompleted();
			}
		}

		private void notifyActivityTaskCompleted() {
			if (null != activity) {
				activity.onVersionTaskCompleted();
			}
		}

	}

	/**
	 * Runs off the UI thread and returns "SUCCESS", a server message or a fixed fallback text. As
	 * a side effect it sets m_orders, listTotalData, strCommonPath and strTotalFiles.
	 */
	private String getVersionForFile(String filePath) {

		String response = "";
		SharedPreferences oPrefs = getActivity().getApplicationContext()
				.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
		String username = oPrefs.getString("username", "");
		String password = oPrefs.getString("password", "");
		String encr_pvtkey = oPrefs.getString("encpassword", "");

		// A stored private key is decrypted before sending; an empty stored value means no key is
		// sent.
		if (encr_pvtkey != null && !encr_pvtkey.equals("")) {
			encr_pvtkey = Utility.getDecryptedPvtKey(getActivity().getApplicationContext(),encr_pvtkey);
		}

		// The HTTPS endpoint is built from the stored server name, so a missing name gives a URL
		// with an empty host.
		String argservername = "https://"
				+ oPrefs.getString("servername", "") + "/sc/evs/getVersions";
		InputStream in = null;

		int resCode = 0;
		try {
			in = OpenHttpConnectionForContactVersion(argservername, username,
					password, filePath, encr_pvtkey);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			// Read bytes to the Buffer until there is nothing more to read(-1).
			byte[] buffer = new byte[1024];
			// Reads the body in chunks of up to 1024 bytes until read returns -1.
			while ((resCode = in.read(buffer)) >= 0) {

				baos.write(buffer, 0, resCode);

			}

			byte[] contentAsBytes = baos.toByteArray();

			baos.flush();
			baos.close();
			// Return a String object from the array of bytes(Response).
			String responseString = new String(contentAsBytes, "UTF-8");
			int totalcount = 0;

			// A blank body leaves response as "", so the UI shows no message.
			if (!responseString.trim().equals("")) {
				
				XMLParser parser = new XMLParser(8, getActivity()
						.getApplicationContext());
				parser.parseDocument(responseString);
				response = parser.getResponse();

				if (response.equals("SUCCESS")) {
					listTotalData = parser.getTotalList();
					totalcount = listTotalData != null ? listTotalData.size()
							: 0;
					m_orders = new ArrayList<Object>();
					// Entry for the latest version, built from the first record.
					ArrayList<String> arrayList = null;

					// For three records with totalcount 3, record 0 yields [3, "Latest", "0"] and
					// sets the common path and file count. Records 1 and 2 are each inserted at
					// index 0, giving [R2, R1], and the latest entry then goes in front.
					for (int i = 0; i < listTotalData.size(); i++) {
						String lmd = "Latest";
						// The latest entry takes the record count as its version number.
						String ver = "" + totalcount;
						String size = "0";
						tempTableData = new Hashtable<String, String>();

						tempTableData = listTotalData.get(i);
						if (i == 0) {
							strCommonPath = tempTableData.get("path");
							strTotalFiles = tempTableData.get("fcount");
							arrayList = new ArrayList<String>();
							arrayList.add(0, ver);
							arrayList.add(1, lmd);
							arrayList.add(2, size);

						} else {
							tpm_orders = new ArrayList<String>();

							lmd = tempTableData.get("lmd");
							ver = tempTableData.get("ver");
							size = tempTableData.get("size");

						}

						if (i > 0  ) {

							tpm_orders.add(0, ver);
							tpm_orders.add(1, lmd);
							tpm_orders.add(2, size);
							m_orders.add(0, tpm_orders);

						}
						

					}
					if (arrayList != null) {
						m_orders.add(0, arrayList);
					}
					response = "SUCCESS";
				} else {
					// An invalid address starts a refresh and clears the response.
					if (response.indexOf("INVALID SERVER ADDRESS") != -1) {
						getServerThreadCall();
						// The server address is refreshed here, so no result is reported.
						response = "";
					} else if (response.equalsIgnoreCase("FAIL")) {
						if (parser.getErrorMessage().equalsIgnoreCase(
								"invalid username or password")) {

							response = parser.getErrorMessage();

						} else {
							response = parser.getErrorMessage();
						}
					} else if (response.equalsIgnoreCase("")) {
						// A reply with an empty status becomes "Server not responding".
						response = "Server not responding";
					} else {
						response = parser.getErrorMessage();
					}
				}

			}

		} catch (ClientProtocolException e) {
			// ClientProtocolException is a subclass of IOException, so it must be caught before
			// the IOException branch to keep its own message.
			response = "Protocol not working(401 Unauthorised.) ";

		} catch (NullPointerException e) {
			response = "";
		} catch (IOException e) {
			// Certificate setup failures also end up here, because
			// OpenHttpConnectionForContactVersion rethrows them as IOException with "No Internet
			// Connection".
			response = "No Internet Connection";

		} catch (Exception e) {
			response = "Operation failed.Try again.";
		} finally {
			try {
				// in is null when the connection failed; the resulting exception is swallowed so
				// the method still returns response.
				in.close();
			} catch (Exception e) {
			}
		}
		return response;
	}

	/**
	 * Sends uid, pwd, p and an optional pvtkey as a URL-encoded UTF-8 form body by POST over
	 * HTTPS, using the socket factory from Utility. It asks for gzip and unzips when the reply
	 * says so. The caller must read and close the returned stream.
	 */
	private InputStream OpenHttpConnectionForContactVersion(String urlString,
			String user, String pass, String m_Filename, String pvtKey)
			throws IOException {

		try {
			String str_subUrl = "";
			// A null key is treated as empty, so no pvtkey field is added.
			if (pvtKey == null) {
				pvtKey = "";
			}
			str_subUrl = "uid=" + URLEncoder.encode(user, "UTF-8") + "&pwd="
					+ URLEncoder.encode(pass, "UTF-8") + "" + "&p="
					+ URLEncoder.encode(m_Filename, "UTF-8");
			if (!pvtKey.equals("")) {
				str_subUrl += "&pvtkey="
						+ URLEncoder.encode(pvtKey, "UTF-8");
			}
			URL url = new URL(urlString);

			// open HTTPS URL connection.
			HttpsURLConnection con = (HttpsURLConnection) url
					.openConnection();
			
			try {
				// Each certificate setup error is rethrown as an IOException with the client
				// certificate message. The outer catch below then replaces that message.
				con.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(getActivity().getApplicationContext()));
			} catch (final CertificateException e) {
				throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (final NoSuchAlgorithmException e) {
				throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (final KeyStoreException e) {
				throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (final KeyManagementException e) {
				throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
			// Set onDoInput and onDoOutput of URL as true.
			con.setRequestMethod("POST");
			con.setRequestProperty("Accept-Encoding", "gzip");
			con.setUseCaches(false);
			con.setDoInput(true);
			con.setDoOutput(true);

			// Create an object of DataOutputStream to write the data.
			DataOutputStream dataOutputStrm = new DataOutputStream(
					con.getOutputStream());
			// Write the data
			dataOutputStrm.writeBytes(str_subUrl);
			dataOutputStrm.flush();
			dataOutputStrm.close();

			// Get an Input stream
			InputStream is = con.getInputStream();
			String encoding = con.getContentEncoding();
			// The encoding header is compared without regard to case. Any other encoding leaves
			// the stream as it came.
			if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
				is = new GZIPInputStream(is);
			}
			return is;
		} catch (final ClientProtocolException e) {

			// Caught before IOException so a protocol error keeps its type; every other I/O
			// failure is reported as "No Internet Connection".
			throw new ClientProtocolException(e.getMessage());
		} catch (final IOException e) {
			throw new IOException("No Internet Connection");
		}
	}

	/**
	 * Wraps the given list directly, so add changes the fragment's backing list. Each item is a
	 * [version, time, size] list, and every item id is 0.
	 */
	private class OrderAdapter extends BaseAdapter {

		private ArrayList<Object> items;
		LayoutInflater vi;

		public OrderAdapter(Context context, int textViewResourceId,
				ArrayList<Object> orders) {

			this.items = orders;
			vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void add(Object orders) {

			items.add(orders);
		}

		public void add(int index, Object orders) {

			items.add(index, orders);
		}

		public int getCount() {

			return items.size();
		}

		public Object getItem(int position) {

			return items.get(position);
		}

		public long getItemId(int position) {

			return 0;
		}

		// Compares entries by their version value.
		Comparator<Object> asc_compar = new Comparator<Object>() {
			// Plain text order, so "10" sorts before "9".
			public int compare(Object o1, Object o2) {
				ArrayList<String> obj1 = (ArrayList<String>) o1;
				ArrayList<String> obj2 = (ArrayList<String>) o2;
				String[] arr1 = { obj1.get(0).toString() };
				String[] arr2 = { obj2.get(0).toString() };
				return arr1[0].compareTo(arr2[0]);
			}
		};

		// Compares entries by their version value for the descending sort.
		Comparator<Object> desc_compar = new Comparator<Object>() {
			public int compare(Object o1, Object o2) {
				ArrayList<String> obj1 = (ArrayList<String>) o1;
				ArrayList<String> obj2 = (ArrayList<String>) o2;
				// Versions are numbers: the longer text is the higher one, else the text decides;
				// reversed to give the descending order.
				String ver1 = obj1.get(0).toString();
				String ver2 = obj2.get(0).toString();
				// For "10" against "9", the lengths give 1 - 2 = -1, so "10" comes first.
				if (ver1.length() != ver2.length()) {
					return ver2.length() - ver1.length();
				}
				return ver2.compareTo(ver1);

			}
		};

		public void desc_sort() {

			Collections.sort(items, desc_compar);
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;
			// Reuses a recycled row view when the list hands one in and inflates a new row only
			// otherwise.
			if (v == null) {

				v = vi.inflate(R.layout.contactversiondata, null);

			}

			ArrayList<Object> obj_files = (ArrayList<Object>) this
					.getItem(position);
			if (obj_files != null) {
				if (obj_files.size() > 0) {

					// Position 0 holds the version number, position 1 the last backup time.
					TextView headerLabel = (TextView) v
							.findViewById(R.id.id_version_value);

					TextView id_version_last_backup = (TextView) v
							.findViewById(R.id.id_version_last_backup);

					String versionNo = obj_files.get(0).toString();
					// Needs at least two elements; every entry built in this fragment has three.
					String lastBackupTime = obj_files.get(1).toString();


					headerLabel.setText("Version " + versionNo);
					id_version_last_backup.setText(lastBackupTime);
					
				

				}
			}

			return v;
		}

	}

	/**
	 * Uses the context saved in onAttach and the stored credentials. It starts a plain thread and
	 * does not wait for the lookup, so the new address only applies to later requests.
	 */
	private void getServerThreadCall() {
		// Refresh the server address on a background thread.
		Runnable runnable = new Runnable() {
			public void run() {
				SharedPreferences objPref = context
						.getSharedPreferences("IBackupPrefFile",
								Context.MODE_PRIVATE);
				String strUserName = objPref.getString("username", "");
				String strPassword = objPref.getString("password", "");
				HttpUtils.getServerAddress(strUserName, strPassword, context);
			}
		};
		new Thread(runnable).start();
	}
}
