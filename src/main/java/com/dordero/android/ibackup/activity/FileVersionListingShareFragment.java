/*
 * Shows, in a dialog, the stored backup versions of one file on a share, and opens the version the
 * user taps. onCreateView builds the full file path and starts GetFileVersions, whose background
 * step getVersionForFile posts that path to the getVersions service through
 * OpenHttpConnectionForContactVersion_share, parses the XML reply and leaves rows in m_orders plus
 * a status string. When the task finishes, onVersionTaskCompleted copies the rows into
 * OrderAdapter, sorts them by version descending and may put an other-device row on top. Otherwise
 * it acts on the status by clearing account data, refreshing the server address or showing a
 * toast. Each row is a list of version id, date label and size, and a tap hands the version id to
 * a PagerFragment.
 */
package com.dordero.android.ibackup.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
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

public class FileVersionListingShareFragment extends BaseFragment {

	private OrderAdapter m_adapter = null;
	/**
	 * Row hand-off between threads: the adapter keeps the first list instance, while
	 * getVersionForFile replaces this field with a new list that onVersionTaskCompleted copies
	 * into the adapter.
	 */
	private ArrayList<Object> m_orders = null;
	SharedPreferences settings = null;
	private String strSelectedDrivePath = "";
	private ListView lv = null;
	private String strFileName = "";
	/**
	 * Replaced in onCreateView by the drive path joined to the file name, so the bundle's filepath
	 * value is not what gets requested.
	 */
	private String strFilePath = "";

	String strIsFromSync = "";
	View footerView = null;
	ArrayList<Object> pageResult = null;
	String selectedDriveName = "";

	private TextView textEmpty = null;
	private GetFileVersions versionTask = null;
	private String strResultData = "";

	/**
	 * Set in onAttach and read by getVersionForFile on the worker thread to reach preferences, and
	 * by the fallback error toast.
	 */
	private FragmentActivity ofragActivity = null;

	AdapterView.AdapterContextMenuInfo info = null;
	TelephonyManager mTelephonyMgr = null;
	String strDeviceID = "";
	String strDeviceName = "";

	/**
	 * Callback shape for reloading a file at a chosen version; its four strings line up with the
	 * arguments displayfilewithversion passes to openFile.
	 */
	public interface FileVersionClickListener {
		public void onFileVersionClickReload(String strFileName, String strFilePath, String strSelectedFilePath, String strVersion);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Bundle bundle = this.getArguments();
		settings = getActivity().getSharedPreferences("IBackupPrefFile", 0);
		this.getDialog().setCanceledOnTouchOutside(false);
		this.getDialog().setTitle("Versions");

		if (bundle != null) {
			strSelectedDrivePath = bundle.getString("drivepath");
			selectedDriveName = bundle.getString("drivename");
			strFileName = bundle.getString("filename");
			strFilePath = bundle.getString("filepath");
			// Falls back to "0" when the bundle has no is_fromSync key.
			strIsFromSync = bundle.getString("is_fromSync", "0");

		}
		// Adds a separator only when needed, e.g. drive "/Docs" or "/Docs/" with file "a.txt" both
		// give "/Docs/a.txt".
		if (strSelectedDrivePath.endsWith("/")) {
			strFilePath = strSelectedDrivePath + strFileName;
		} else {
			strFilePath = strSelectedDrivePath + "/" + strFileName;
		}

		View view = inflater.inflate(R.layout.contactversion, null);
		textEmpty = (TextView) view.findViewById(R.id.empty);

		// The adapter wraps this exact list instance, so rows added here later show up in the
		// list.
		m_orders = new ArrayList<Object>();
		m_adapter = new OrderAdapter(getActivity().getApplicationContext(), R.layout.contactdata, m_orders);
		lv = (ListView) view.findViewById(android.R.id.list);
		lv.setAdapter(m_adapter);
		lv.setTextFilterEnabled(true);
		lv.setItemsCanFocus(true);
		lv.setFastScrollEnabled(true);
		pageResult = new ArrayList<Object>();

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Each item is a row list whose element 0 is the version id passed on to the
				// pager.
				ArrayList<Object> nowValue = (ArrayList<Object>) lv.getItemAtPosition(position);
				displayfilewithversion(nowValue);
			}
		});

		// The context argument is not stored; the task reports back only through this fragment
		// reference.
		this.versionTask = new GetFileVersions(this.getActivity().getApplicationContext(), this);

		if (android.os.Build.VERSION.SDK_INT >= 14) {
			// Runs on the shared thread pool so the request does not queue behind other AsyncTasks
			// on the default serial executor.
			this.versionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, strFilePath);

		} else {
			this.versionTask.execute(strFilePath);
		}

		return view;
	}

	/**
	 * Fetches versions off the UI thread, keeps the status string in strResult and, once done,
	 * calls onVersionTaskCompleted on whichever fragment it currently holds.
	 */
	private class GetFileVersions extends AsyncTask<String, Void, Void> {

		private String strResult = "";

		private boolean completed;
		private FileVersionListingShareFragment activity;

		private GetFileVersions(Context context, FileVersionListingShareFragment activity) {

			this.activity = activity;
		}

		public String getResult() {
			return strResult;
		}

		@Override
		protected void onPreExecute() {

			// The loading hint appears only while nothing is listed yet.
			if (m_adapter.isEmpty() == true) {
				textEmpty.setText("Loading...");
			}

		}

		@Override
		protected Void doInBackground(String... params) {

			strResult = getVersionForFile(params[0]);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			textEmpty.setText("");

			// Recording completion lets setActivity replay the result to a fragment attached after
			// the task finished.
			this.completed = true;
			notifyActivityTaskCompleted();

		}

		/**
		 * Swaps the fragment that receives the result; if the task already finished, it is
		 * notified at once instead of waiting for onPostExecute.
		 */
		private void setActivity(FileVersionListingShareFragment activity) {
			this.activity = activity;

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

	@SuppressWarnings("unchecked")
	private void displayfilewithversion(ArrayList<Object> nowValue) {

		// The dialog is closed before the pager is looked up and told to open the file.
		dismiss();

		PagerFragment contentFragment = null;
		// The detail container is preferred and the list container is the fallback; whichever is
		// found must be a PagerFragment or the cast throws.
		if (getFragmentManager().findFragmentById(R.id.id_detailfragment) != null) {
			contentFragment = (PagerFragment) getFragmentManager().findFragmentById(R.id.id_detailfragment);
		} else {

			contentFragment = (PagerFragment) getFragmentManager().findFragmentById(R.id.id_listfragment);
		}

		// The version id is the row's element 0: a server version number, the entry count for the
		// Latest row, or "0" for the other-device row.
		contentFragment.openFile(strFileName, strFilePath, strSelectedDrivePath, nowValue.get(0).toString());
	}

	/**
	 * Adapter over row lists of [version id, date label, size]; it shares its backing list with
	 * the caller rather than copying it.
	 */
	private class OrderAdapter extends BaseAdapter {

		private ArrayList<Object> items;
		LayoutInflater vi;

		/**
		 * Plain string order, so "10" sorts before "9".
		 */
		Comparator<Object> asc_compar = new Comparator<Object>() {
			public int compare(Object obj1, Object obj2) {
				ArrayList<Object> val1 = (ArrayList<Object>) obj1;
				ArrayList<Object> val2 = (ArrayList<Object>) obj2;

				return val1.get(0).toString().compareTo(val2.get(0).toString());
			}
		};

		/**
		 * Orders version ids as descending numbers when they are plain digits: a longer string
		 * wins first, then reverse string order.
		 */
		Comparator<Object> desc_compar = new Comparator<Object>() {
			public int compare(Object obj1, Object obj2) {
				ArrayList<Object> val1 = (ArrayList<Object>) obj1;
				ArrayList<Object> val2 = (ArrayList<Object>) obj2;

				String strVal1 = val1.get(0).toString();
				String strVal2 = val2.get(0).toString();
				if (strVal1.length() != strVal2.length()) {
					// e.g. "10" against "9" returns 1 - 2 = -1, so "10" is listed before "9".
					return strVal2.length() - strVal1.length();
				}
				return strVal2.compareTo(strVal1);

			}
		};

		public OrderAdapter(Context context, int textViewResourceId, ArrayList<Object> objects) {

			this.items = objects;

			vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void add(Object item) {

			this.items.add(item);
		}

		public void add(int position, Object item) {

			this.items.add(position, item);
		}

		public void desc_sort() {

			Collections.sort(this.items, desc_compar);
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		/**
		 * Every row reports id 0; the click handler fetches rows by position instead.
		 */
		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			View v = convertView;
			// Recycled row views are reused and only inflated when the list has none to offer.
			if (v == null) {

				v = vi.inflate(R.layout.contactversiondata, null);

			}

			ArrayList<Object> o = (ArrayList<Object>) getItem(position);
			if (o != null && o.size() > 0) {

				TextView version = (TextView) v.findViewById(R.id.id_version_value);
				TextView versiondate = (TextView) v.findViewById(R.id.id_version_last_backup);

				String strVersionId = o.get(0).toString();
				// Element 1 is the date or the word "Latest"; element 2, the size, is not shown.
				String strDate = o.get(1).toString();

				version.setText("Version " + strVersionId);
				versiondate.setText(strDate);

			}

			return v;
		}

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// The host must be a FragmentActivity, otherwise this cast throws.
		ofragActivity = (FragmentActivity) activity;

	}

	public void onVersionTaskCompleted() {

		// The task can finish after the fragment has been detached, when there is no activity left
		// to update.
		if (getActivity() == null) {
			return;
		}

		String strData = versionTask.getResult();

		// "NO FILE VERSIONS FOUND" takes the success path, so the other-device row can still be
		// shown with no server versions.
		if (strData.equalsIgnoreCase("SUCCESS") || strData.equalsIgnoreCase("NO FILE VERSIONS FOUND")) {

			if (m_orders != null && m_orders.size() > 0) {
				for (int i = 0; i < this.m_orders.size(); i++) {
					m_adapter.add(this.m_orders.get(i));
				}
			}

			// Sorting happens before the other-device row is inserted so that row stays first;
			// e.g. server versions "1","2" with the Latest row "3" show as 3, 2, 1.
			m_adapter.desc_sort();
			// add a version for other device
			ArrayList<String> otherdeviceversion = new ArrayList<String>();
			SharedPreferences settings = getActivity().getSharedPreferences("IBackupPrefFile", 0);
			String strBackupTimeForOtherDevice = settings.getString("backupTimeForOtherDevice", "");

			if (!strBackupTimeForOtherDevice.equalsIgnoreCase("")) {

				// Version id "0" marks the other-device row and its date comes from the saved
				// backupTimeForOtherDevice preference.
				otherdeviceversion.add(0, "0");
				otherdeviceversion.add(1, strBackupTimeForOtherDevice);
				otherdeviceversion.add(2, "size");

				m_adapter.add(0, otherdeviceversion);
			}

			m_adapter.notifyDataSetChanged();
			// Returning here skips the empty-label update below, leaving the text that
			// onPostExecute cleared.
			return;

		} else if (strData.equalsIgnoreCase("invalid username or password") || strData.equalsIgnoreCase("INVALID PASSWORD")) {

			Utility.deleteAlldata(getActivity());
			Toast.makeText(getActivity(), "Enter a valid username/email or password to access your account", Toast.LENGTH_SHORT).show();

		} else if (strData.equalsIgnoreCase("you are trying to access a canceled account.")) {

			Utility.deleteAlldata(getActivity());
			Toast.makeText(getActivity(), "Enter a valid username/email or password to access your account", Toast.LENGTH_SHORT).show();

		} else if (strData.equalsIgnoreCase("AUTHENTICATION FAILED")) {

			Utility.deleteAlldata(getActivity().getApplicationContext());
			Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
		} else if (strData.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")) {
			Utility.deleteAlldata(getActivity().getApplicationContext());
			Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.account_not_yet_configured));
		} else if (strData.indexOf("INVALID SERVER ADDRESS") != -1) {
			// Only the server address lookup is started; the version request itself is not sent
			// again here.
			getServerThreadCall();
		} else if (strData.indexOf("Your account is temporarily unavailable") != -1) {
			// Maintenance is reported without clearing account data.
			Utility.showToast(getActivity().getApplicationContext(), getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
		} else {

			// An empty status, from a blank body or a caught NullPointerException, shows no toast
			// at all.
			if (!strData.equalsIgnoreCase("")) {
				if (ofragActivity.getApplicationContext() != null) {
					if (strData != null) {
						Toast.makeText(ofragActivity.getApplicationContext(), strData, Toast.LENGTH_SHORT).show();
					}
				}
			}
		}

		// Only failure paths reach this label update.
		if (m_adapter.getCount() > 0) {
			textEmpty.setText("");
		} else {
			textEmpty.setText("No Versions");
		}

	}

	/**
	 * Fetches a new server address on a plain background thread, using the username and password
	 * stored in preferences.
	 */
	private void getServerThreadCall() {

		Runnable exitRunnable = new Runnable() {
			public void run() {

				// getActivity runs when the thread does, not when the thread is created.
				SharedPreferences settings = getActivity().getSharedPreferences("IBackupPrefFile", 0);

				String strUseremailidforfolder = settings.getString("username", "");
				String strPassword = settings.getString("password", "");

				HttpUtils.getServerAddress(strUseremailidforfolder, strPassword, getActivity().getApplicationContext());

			}
		};

		Thread myThread = new Thread(exitRunnable);
		myThread.start();
	}

	/**
	 * Posts the path, reads the whole reply, parses it and returns a status string; on SUCCESS it
	 * also fills m_orders with rows whose newest versions come first.
	 */
	private String getVersionForFile(String strFilePath) {
		// The default stays in place only if the first step throws before any status is assigned.
		String strResultData = "No Internet Connection";

		SharedPreferences settings = ofragActivity.getApplicationContext().getSharedPreferences("IBackupPrefFile", 0);
		String strServerUrl = settings.getString("shareevsserver", "");
		String strSessionId = settings.getString("sharecookie", "");
		String strURLService = null;

		strURLService = "https://" + strServerUrl + "/sc/evs/getVersions";

		InputStream mInputStream = null;
		ByteArrayOutputStream outstream = null;
		try {
			mInputStream = OpenHttpConnectionForContactVersion_share(strURLService, strSessionId, strFilePath);

			outstream = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len = 0;

			// Reads in 1 KB chunks until read returns -1, buffering the whole reply before
			// decoding it as UTF-8.
			while ((len = mInputStream.read(buffer)) >= 0) {
				outstream.write(buffer, 0, len);
			}
			byte[] responseArray = outstream.toByteArray();
			String strResults = new String(responseArray, "UTF-8");

			// A blank body maps to an empty status, which the caller shows nothing for.
			if (strResults.trim().equals("")) {
				strResultData = "";
			} else {
				XMLParser objXMLParser = new XMLParser(8, getActivity().getApplicationContext());
				objXMLParser.parseDocument(strResults);
				strResultData = objXMLParser.getResponse();

				if (strResultData.equals("SUCCESS")) {
					listTotalData = objXMLParser.getTotalList();
					int iSize = 0;

					if (listTotalData != null) {
						iSize = listTotalData.size();
					}

					// A fresh list replaces the field, so the adapter's original list stays
					// untouched until onVersionTaskCompleted copies into it.
					m_orders = new ArrayList<Object>();
					ArrayList<String> temp_orders = null;
					for (int i = 0; i < listTotalData.size(); i++) {
						tempTableData = new Hashtable<String, String>();
						tempTableData = listTotalData.get(i);

						String strLmd, strVer, strSize;
						if (i == 0) {
							// the first entry describes the file itself and becomes the "Latest" row
							strCommonPath = tempTableData.get("path");
							strTotalFiles = tempTableData.get("fcount");

							temp_orders = new ArrayList<String>();
							// The Latest row's id is the total entry count including this header,
							// e.g. a header plus two versions gives "3".
							temp_orders.add(0, iSize + "");
							temp_orders.add(1, "Latest");
							temp_orders.add(2, "0");

							strLmd = "Latest";
							strVer = iSize + "";
							strSize = "0";
						} else {
							tpm_orders = new ArrayList<String>();

							strLmd = tempTableData.get("lmd");
							strVer = tempTableData.get("ver");
							strSize = tempTableData.get("size");
						}

						if (i > 0) {
							tpm_orders.add(0, strVer);
							tpm_orders.add(1, strLmd);
							tpm_orders.add(2, strSize);
							// Inserting at index 0 reverses the server order, so the last version
							// entry ends up just below the Latest row.
							m_orders.add(0, tpm_orders);
						}
					}

					// The Latest row is added last and at index 0, so it heads the list before
					// sorting.
					m_orders.add(0, temp_orders);
					strResultData = "SUCCESS";

				} else if (strResultData.equalsIgnoreCase("FAIL")) {
					// On FAIL the server's error text becomes the status that
					// onVersionTaskCompleted matches on.
					strResultData = objXMLParser.getErrorMessage();

					if (strResultData.equalsIgnoreCase("invalid username or password")) {
						strResultData = objXMLParser.getErrorMessage();
					} else {
						strResultData = objXMLParser.getErrorMessage();
					}

				} else if (strResultData.equalsIgnoreCase("")) {
					// An empty response code is reported as the server not responding.
					strResultData = "Server not responding";
				} else {
					strResultData = objXMLParser.getErrorMessage();
				}
			}

		} catch (NullPointerException e) {
			// A NullPointerException anywhere above yields an empty status, so the caller stays
			// silent.
			strResultData = "";
		} catch (IOException e) {
			strResultData = "No Internet Connection";
		} catch (Exception e) {
			strResultData = "No Internet Connection";
		} finally {
			// Close failures are ignored, including a null input stream when the connection never
			// opened.
			try {
				mInputStream.close();
				outstream.close();
			} catch (Exception e) {
			}
		}
		return strResultData;
	}

	/**
	 * Sends a POST with the session cookie and the URL-encoded path, and returns the reply stream,
	 * unzipped when the server says it is gzip-encoded.
	 */
	private InputStream OpenHttpConnectionForContactVersion_share(String strURL, String strCookie, String strFilePath) throws IOException {

		InputStream mInputStream = null;

		try {

			// e.g. "/Docs/a b.txt" becomes "p=%2FDocs%2Fa+b.txt".
			String urlParameters = "p=" + URLEncoder.encode(strFilePath, "UTF-8");

			URL url = new URL(strURL);

			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

			try {
				// The connection uses the socket factory from
				// Utility.getSSLSocketFactory_Certificate; its four checked failures become
				// IOExceptions.
				connection.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(getActivity().getApplicationContext()));

			} catch (CertificateException ce) {
				throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException nsae) {
				throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyStoreException kse) {
				throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyManagementException kme) {
				throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}

			connection.setRequestMethod("POST");

			connection.setRequestProperty("Cookie", strCookie);

			// Gzip is requested by hand here, so the reply is unwrapped below only when
			// Content-Encoding says gzip.
			connection.setRequestProperty("Accept-Encoding", "gzip");
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);

			DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
			// URL-encoding keeps the body ASCII, which writeBytes needs since it writes only the
			// low byte of each char.
			wr.writeBytes(urlParameters);
			wr.flush();
			wr.close();

			mInputStream = connection.getInputStream();

			String contentEncoding = connection.getContentEncoding();

			if (null != contentEncoding && contentEncoding.equalsIgnoreCase("gzip")) {
				GZIPInputStream unzippingStream = new GZIPInputStream(mInputStream);
				mInputStream = unzippingStream;
			}

		} catch (ClientProtocolException e) {
			// Caught before IOException so it keeps its own type; it is still an IOException,
			// which getVersionForFile maps to "No Internet Connection".
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			// Every other I/O failure, the certificate messages included, is rethrown as "No
			// Internet Connection".
			throw new IOException("No Internet Connection");
		}
		return mInputStream;
	}

	/**
	 * Scratch state that getVersionForFile fills on the worker thread while building rows.
	 */
	private ArrayList<Hashtable<String, String>> listTotalData = null;
	private Hashtable<String, String> tempTableData = null;
	private ArrayList<String> tpm_orders = null;
	/**
	 * Path and file count taken from the header entry of a successful reply.
	 */
	String strCommonPath = "";
	String strTotalFiles = "0";

}
