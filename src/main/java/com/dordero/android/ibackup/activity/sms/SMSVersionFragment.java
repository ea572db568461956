/*
 * Shows a dialog listing the saved versions of the SMS backup file at a chosen drive path. When
 * the view is created it reads the drive path and flags from the arguments, attaches an adapter to
 * the list and starts VersionListTask. That task posts credentials and the path to the server on a
 * background thread, then parses the reply on the UI thread into rows of version, time and size
 * held in m_orders. It then starts a FileFolderDetailsTask on the same file; on success
 * onFileFolderDetailsTaskCompleted puts a version "0" row first and copies every row into the
 * adapter. A tap dismisses the dialog and hands the path, version and time to the context in
 * myCon.
 */
package com.dordero.android.ibackup.activity.sms;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dordero.android.ibackup.activity.BaseFragment;
import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.phone.FileFolderDetailsTask;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class SMSVersionFragment extends BaseFragment
		implements FileFolderDetailsTask.FileFolderDetailsTaskInterface {
	String backup_time;

	/**
	 * Implemented by the context held in myCon, which the item click handler casts to this type;
	 * versionNo is "0" for the row built from the file details rather than from the server list.
	 */
	interface OnVersionItemClickListener {
		void onVersionItemClicked(String contactDrivePath, String versionNo, String backupTime);
	}

	/**
	 * Static, so it is shared by every instance; onAttach sets it, and getVersions, onPostExecute
	 * and checkForBackupDetails read it, so they need the fragment to be attached first.
	 */
	static MySMSActivity act;
	private TextView emptyText;
	private ListView listView;
	private boolean isMyPhone;
	public static final AES encryptData = new AES("ibackup");
	private SharedPreferences settings;
	private String strEncPass, strEvsServerName, strUsername, strPassword;
	private String strSelectedDrivePath = "";
	private String strResponse = "";
	private ArrayList<Hashtable<String, String>> listTotalData = null;
	private Hashtable<String, String> tempTableData = null;
	/**
	 * Server rows in display order, each an ArrayList<String> of version, time and size; it stays
	 * null when the reply is not SUCCESS, and onFileFolderDetailsTaskCompleted then creates it.
	 */
	private ArrayList<Object> m_orders = null;
	private ArrayList<String> tpm_orders = null;
	String selectedDriveName = "";
	String strCommonPath = "";
	String strTotalFiles = "0";
	Context myCon;
	String v_result;
	FileFolderDetailsTask detTask;

	boolean isBackedup;
	ArrayList<Object> mVersionList;
	OrderAdapter m_adapter;

	/**
	 * onCreateView dereferences myCon. An instance built with the no-argument constructor
	 * gets it from onAttach.
	 */
	public SMSVersionFragment(Context context){
		myCon = context;
	}

	public SMSVersionFragment() {

	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle fetchbundle = this.getArguments();

		// Without arguments the path stays "", so the request and the details task both use
		// "/sms.xml".
		if (fetchbundle != null) {
			strSelectedDrivePath = fetchbundle.getString("drivepath");
			selectedDriveName = fetchbundle.getString("drivename");
			// The field is the default, so a missing key keeps its current value (false on a new
			// instance).
			isMyPhone = fetchbundle.getBoolean("ismyphone", isMyPhone);
			isBackedup = fetchbundle.getBoolean("isbackedup", false);

		}

		this.getDialog().setCanceledOnTouchOutside(false);
		this.getDialog().setTitle("Versions");
		View view = inflater.inflate(R.layout.smsversion, (ViewGroup) null);
		this.emptyText = (TextView) view.findViewById(R.id.smsempty);
		this.listView = (ListView) view.findViewById(android.R.id.list);
		mVersionList = new ArrayList<Object>();

		// The adapter works on mVersionList itself; it starts empty and only
		// onFileFolderDetailsTaskCompleted adds rows to it.
		m_adapter = new OrderAdapter(myCon.getApplicationContext(), R.layout.smsdata, mVersionList);
		listView.setAdapter(m_adapter);
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				dismiss();
				// Each item is a row built by this class: index 0 is the version and index 1 the
				// backup time.
				ArrayList<String> listVal = (ArrayList<String>) listView.getItemAtPosition(position);
				((OnVersionItemClickListener)myCon).onVersionItemClicked(strSelectedDrivePath,
						listVal.get(0).toString(), listVal.get(1).toString());
			}
		});

		// A new task runs each time the view is created, so recreating the view fetches the list
		// again.
		new VersionListTask().execute();

		return view;
	}

	private class VersionListTask extends AsyncTask<Void, Void, String> {

		protected void onPreExecute() {
			super.onPreExecute();
			// This text stays until the details task finishes, which then hides it or replaces it
			// with "No versions".
			emptyText.setText("Loading...");
		}

		protected String doInBackground(Void... params) {
			return getVersions();
		}

		protected void onPostExecute(String strResult) {
			String strVersion = "";
			String strBkpTime = "";
			String strBkpSize = "";

			XMLParser mParser = new XMLParser(8, act);
			mParser.parseDocument(strResult);
			strResponse = mParser.getResponse();

			// Only an exact "SUCCESS" fills the list; "FAIL" is matched ignoring case.
			if (strResponse.equals("SUCCESS")) {
				listTotalData = mParser.getTotalList();

				m_orders = new ArrayList<Object>();

				for (int i = 0; i < listTotalData.size(); i++) {
					tempTableData = new Hashtable<String, String>();
					tempTableData = listTotalData.get(i);

					// The first record carries the common path and file count rather than a
					// version, so it produces no row.
					if (i == 0) {
						strCommonPath = tempTableData.get("path");
						strTotalFiles = tempTableData.get("fcount");
					} else {
						tpm_orders = new ArrayList<String>();
						strBkpTime = tempTableData.get("lmd");
						strVersion = tempTableData.get("ver");
						strBkpSize = tempTableData.get("size");
					}

					// Each version row goes to index 0, so the order is reversed from the reply:
					// records A, B, C become [C, B, A].
					if (i > 0) {
						tpm_orders.add(0, strVersion);
						tpm_orders.add(1, strBkpTime);
						tpm_orders.add(2, strBkpSize);
						m_orders.add(0, tpm_orders);
					}
				}

			} else if (strResponse.equalsIgnoreCase("FAIL")) {
				if (mParser.getErrorMessage().equalsIgnoreCase("invalid username or password")) {
					mParser.getErrorMessage();
				} else {
					mParser.getErrorMessage();
				}
			} else if (strResponse.equalsIgnoreCase("")) {

			} else {
				mParser.getErrorMessage();
			}

			if (m_orders != null && m_orders.size() > 0) {
				checkForBackupDetails();
			}

			// Together with the check above this covers every case, so checkForBackupDetails runs
			// exactly once per reply, whether or not versions were found.
			if (m_orders == null || m_orders.size() == 0) {
				checkForBackupDetails();
			}
		}

	}

	/**
	 * Holds the same list it was given and answers getCount and getItem straight from it, so its
	 * add methods only append to that list and callers must call notifyDataSetChanged afterwards.
	 */
	private class OrderAdapter extends ArrayAdapter<Object> {
		private ArrayList<Object> items;

		public OrderAdapter(Context context, int textViewResourceId, ArrayList<Object> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		/**
		 * A field initializer runs after the superclass constructor, so getContext already returns
		 * the context here.
		 */
		LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				// Rows use smsversiondata, not the layout passed to the superclass constructor.
				view = vi.inflate(R.layout.smsversiondata, null);
			}

			ArrayList<String> m_item = (ArrayList<String>) getItem(position);

			if (m_item != null && m_item.size() > 0) {
				TextView tvVersionValue = (TextView) view.findViewById(R.id.id_version_value);
				TextView tvBackedupTime = (TextView) view.findViewById(R.id.id_version_last_backup);

				String strVersion = m_item.get(0).toString();
				String strBackup = m_item.get(1).toString();

				// "0" is the version given to the row built from the file details.
				if (strVersion.equalsIgnoreCase("0")) {
					tvVersionValue.setText("Latest Backup");
				} else {
					tvVersionValue.setText("Version " + strVersion);
				}
				tvBackedupTime.setText(strBackup);
			}

			return view;
		}

		/**
		 * Plain string order, so "10" sorts before "9".
		 */
		Comparator<Object> asc_compar = new Comparator<Object>() {
			public int compare(Object emp1, Object emp2) {
				ArrayList<String> prod_list1 = (ArrayList<String>) emp1;
				ArrayList<String> prod_list2 = (ArrayList<String>) emp2;
				String empName1 = prod_list1.get(0).toString();
				String empName2 = prod_list2.get(0).toString();

				return empName1.compareTo(empName2);
			}
		};

		Comparator<Object> desc_compar = new Comparator<Object>() {

			public int compare(Object emp1, Object emp2) {
				ArrayList<String> prod_list1 = (ArrayList<String>) emp1;
				ArrayList<String> prod_list2 = (ArrayList<String>) emp2;
				String empName1 = prod_list1.get(0).toString();
				String empName2 = prod_list2.get(0).toString();

				// Newest first: a longer number is the larger one.
				int val;

				// For example "10" against "9": lengths differ, val = 1 - 2 = -1, so "10" comes
				// first; equal lengths fall back to reversed string order, so "12" precedes "11".
				if (empName1.length() != empName2.length()) {
					val = empName2.length() - empName1.length();

				} else {
					val = empName2.compareTo(empName1);
				}

				return val;
			}
		};

		/**
		 * Both sorts reorder the backing list in place and do not notify the view.
		 */
		public void asc_sort() {
			Collections.sort(items, asc_compar);
		}

		public void desc_sort() {
			Collections.sort(items, desc_compar);
		}

		@Override
		public void add(Object object) {
			items.add(object);
		}

		public void add(int index, Object object) {
			items.add(index, object);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

	}

	/**
	 * Runs on the background thread. It posts uid, pwd and p (drive path + "/sms.xml") over https
	 * to /evs/getVersions. It returns the body with lines joined and no separators. On any
	 * exception it returns "".
	 */
	public String getVersions() {

		// Initialize the values from Prefs.
		settings = (SharedPreferences) act.getSharedPreferences("IBackupPrefFile", 0);
		// Each read falls back to the field's current value, null on a fresh instance, when the
		// key is missing.
		strUsername = settings.getString("username", strUsername);
		strPassword = settings.getString("password", strPassword);
		strEncPass = settings.getString("encpassword", strEncPass);
		strEvsServerName = settings.getString("servername", strEvsServerName);

		// The decryption runs only for a non-empty stored value.
		if (strEncPass != null && !strEncPass.equalsIgnoreCase("")) {
			strEncPass = getDecryptedPvtKey(myCon.getApplicationContext(), strEncPass);
		}

		StringBuffer response = new StringBuffer();
		HttpClient httpclient = new DefaultHttpClient();
		// A new client per call, shut down in the finally block, so no connection survives the
		// request.
		String strServerURL = "https://" + strEvsServerName + "/evs/getVersions";

		HttpPost httppost = new HttpPost(strServerURL);
		List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		postParameters.add(new BasicNameValuePair("uid", strUsername));
		postParameters.add(new BasicNameValuePair("pwd", strPassword));

		String strPath = strSelectedDrivePath + "/" + "sms.xml";
		postParameters.add(new BasicNameValuePair("p", strPath));

		InputStream in = null;
		try {
			httppost.setEntity(new UrlEncodedFormEntity(postParameters));

			// Execute HTTP Post Request
			HttpResponse response1 = httpclient.execute(httppost);
			in = response1.getEntity().getContent();
			// readLine drops the line breaks, so the lines are joined with nothing between them.
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String line = null;
			while ((line = reader.readLine()) != null) {
				response.append(line);
			}
			in.close();
			response.toString().subSequence((response.toString().indexOf("<")), response.toString().indexOf("</tree>") + 7).toString();

		} catch (Exception e) {

			e.printStackTrace();
			response.setLength(0);

		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception ignored) {
				}
			}
			httpclient.getConnectionManager().shutdown();
		}

		return response.toString();
	}

	/*****************************************************
	 * getDecryptedPvtKey - decrypts the encrypted password stored in the
	 * preferences
	 * 
	 * param: ctx returns: decrypted key
	 * 
	 * @return
	 ******************************************************/
	public static String getDecryptedPvtKey(Context ctx, String encryptedPvtKey) {

        // The value decrypted is the one read here from the preferences under "encpassword",
        // defaulting to "" when the key is absent.
        SharedPreferences settings = ctx.getSharedPreferences("IBackupPrefFile", 0);
        String strPvtKey = settings.getString("encpassword",""); // get encrypted

		return encryptData.decrypt(strPvtKey); // return decrypted key
	}
	@Override
	public void onAttach(Activity activity) {
		// The cast throws ClassCastException if the host activity is not a MySMSActivity.
		act = (MySMSActivity) activity;
		// A context passed to the constructor is kept; only a missing one is replaced by the
		// activity.
		if (myCon == null) {
			myCon = activity;
		}
		super.onAttach(activity);
	}

	@Override
	public void onFileFolderDetailsTaskCompleted() {
		// detTask is the task started by checkForBackupDetails, which must have run first.
		v_result = detTask.getResult();

		if ("SUCCESS".equalsIgnoreCase(v_result)) {

			backup_time = detTask.getLmd();

			tpm_orders = new ArrayList<String>();

			// The file's last modified time becomes a version "0" row, shown as "Latest Backup",
			// with an empty size.
			tpm_orders.add(0, "0");
			tpm_orders.add(1, backup_time);
			tpm_orders.add(2, "");

			if (m_orders == null) {
				m_orders = new ArrayList<Object>();
			}
			// Put at index 0, it stays ahead of every server row.
			m_orders.add(0, tpm_orders);

			for (int j = 0; j < m_orders.size(); j++) {
				m_adapter.add(m_orders.get(j));
			}
			emptyText.setVisibility(View.GONE);
		} else {
			// On failure no rows are added, even when m_orders holds versions from the server.
			emptyText.setText("No versions");
			emptyText.setVisibility(View.VISIBLE);
		}
		m_adapter.notifyDataSetChanged();
	}


	public void checkForBackupDetails() {
		// Uses act, so the fragment must be attached; the path matches the one sent by
		// getVersions.
		detTask = new FileFolderDetailsTask(act.getApplicationContext(), this);
		detTask.setPath(strSelectedDrivePath+"/sms.xml");
		detTask.execute();
	}

	@Override
	public void updateBackupHeaderWithTimeAndCount(String mytime) {

	}
}
