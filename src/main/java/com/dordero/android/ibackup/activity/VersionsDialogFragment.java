/*
 * Shows a dialog that lists the stored backup versions of one file and, when a row is tapped,
 * closes itself and asks the file detail fragment to download that version. onCreateView reads the
 * file and drive arguments, sets up the list and adapter, and starts LoadVersionsTask. The task
 * runs fetchVersions off the UI thread, which posts the stored credentials through
 * postVersionRequest, parses the XML reply and fills versionRows. On completion onVersionsLoaded
 * copies those rows into the adapter and sorts them, or turns an error result into a restart, a
 * re-authentication or a toast. onAttach must run first, since the background and toast paths use
 * appContext and hostActivity.
 */
package com.dordero.android.ibackup.activity;

import android.annotation.SuppressLint;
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

import app.backup.AppPreferences;
import app.backup.AccountLoginHelper;
import app.backup.Utility;
import app.backup.XmlResponseHandler;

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

public class VersionsDialogFragment extends BaseFragment {
	private VersionAdapter versionAdapter;
	Context appContext;
	/**
	 * Replaced on the background thread by fetchVersions; onVersionsLoaded reads it on the UI
	 * thread only after the task has finished, and copies its rows into the adapter's own list.
	 */
	private ArrayList<Object> versionRows = null;
	SharedPreferences prefs = null;
	private String drivePath = "";
	private ListView listView = null;
	private String fileName = "";
	private String filePath = "";
	private String isFromSync = "0";
	
	View rootView = null;

 
	ArrayList<Object> tempRows = null;
	String driveName = "";

	private TextView emptyText = null;
	private LoadVersionsTask loadTask = null;
	private String lastError = "";
	private androidx.fragment.app.FragmentActivity hostActivity = null;
	AdapterView.AdapterContextMenuInfo menuInfo = null;

	 TelephonyManager telephonyManager = null;

	 String statusText = "";

	 String lastMessage = "";
	 private ArrayList <Hashtable<String, String>> versionData = null;

	 private Hashtable<String, String> currentEntry = null;
	 private ArrayList <String> currentRow = null;

	 /**
	  * Set from the first server entry, the one shown as the Latest row.
	  */
	 String latestPath = "";

	 String latestFileCount = "0";


	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
		// The cast requires a FragmentActivity host; onVersionsLoaded uses this reference for its
		// fallback toast.
		hostActivity = (androidx.fragment.app.FragmentActivity) activity; 
		appContext = activity.getApplicationContext();
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) 
	{
		  Bundle extras = getArguments();
		  prefs = AppPreferences.getPreferences();
		  getDialog().setCanceledOnTouchOutside(false);
		  getDialog().setTitle("Versions");
		  if (extras != null) 
	      {
	         drivePath = extras.getString("drivepath");
	         driveName = extras.getString("drivename");
			 fileName = extras.getString("filename");
			 filePath = extras.getString("filepath");
			 isFromSync = extras.getString("is_fromSync");
	      }
		  // A missing argument comes back as null, so the flag falls back to "0".
		  if(isFromSync == null)
			  isFromSync="0";
		  View v = inflater.inflate(R.layout.contactversion, null);
		  emptyText = ((TextView)v.findViewById(R.id.empty));
		  versionRows = new ArrayList<Object>();
		  // The adapter keeps this exact list, so its addRow and insertRow calls grow it in place.
		  versionAdapter = new VersionAdapter(requireActivity().getApplicationContext(), R.layout.contactdata, versionRows);
		  listView = (ListView) v.findViewById(android.R.id.list);
		  listView.setAdapter(versionAdapter);
		  listView.setTextFilterEnabled(true);
		  listView.setItemsCanFocus(true);
		  listView.setFastScrollEnabled(true);
		  tempRows = new ArrayList<Object>();

		  listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			  @Override
			  public void onItemClick(AdapterView<?> adapter, View view, int position, long arg) {
				  // Each item is a three-column row (version, date label, size); column 0 is the
				  // version passed on for download.
				  showVersionDetail((ArrayList<Object>)listView.getItemAtPosition(position));
			  }
		  });


		  loadTask =  new LoadVersionsTask(requireActivity().getApplicationContext(), this);
		  // From this level on, plain execute() runs tasks one at a time, so the thread pool is
		  // named to let this load run alongside other tasks.
		  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		  {        	
			  loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filePath);
		  }
		  else
		  {
			  loadTask.execute(filePath);
		  }
		  return v;
	}

	private InputStream postVersionRequest(String url, String username, String password, String path, String encPassword) throws IOException {
		InputStream is = null;

		// Null is treated as empty, which leaves out the pvtkey field.
		if(encPassword == null) 	encPassword = "";

		try  {

			// The body is a form-encoded string, so writeBytes below can send it byte for byte:
			// URLEncoder output is plain ASCII.
			String urlParameters = "uid="+ URLEncoder.encode(username, "UTF-8")+"&pwd="+URLEncoder.encode(password, "UTF-8")+"&p="+URLEncoder.encode(path, "UTF-8");

			if(!encPassword.equals("")) {
				urlParameters += ("&pvtkey="+ URLEncoder.encode(encPassword, "UTF-8"));
			}

			URL myurl = new URL(url);

			HttpsURLConnection connection = (HttpsURLConnection) myurl.openConnection();
			try {
				connection.setSSLSocketFactory(Utility.createPingSocketFactory(requireActivity().getApplicationContext()));
			} catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
				// Certificate setup failures become an IOException carrying a fixed resource
				// string; fetchVersions compares the message to that string to tell them apart
				// from network failures.
				throw new IOException(requireActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}

			connection.setRequestMethod("POST");
			connection.setRequestProperty("Accept-Encoding", "gzip");

			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);

			//Send request
			DataOutputStream wr = new DataOutputStream(
					connection.getOutputStream ());
			wr.writeBytes(urlParameters);
			wr.flush ();
			wr.close ();
			is = connection.getInputStream();

			String contentEncoding = connection.getContentEncoding();

			// The stream is unwrapped only when the server reports gzip, since the gzip request
			// header is just a request.
			if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip"))
			{
				GZIPInputStream is_gz = new GZIPInputStream(is);
				is = is_gz;
			}

		}
		catch (org.apache.http.client.ClientProtocolException e)
        {
            throw new org.apache.http.client.ClientProtocolException(e.getMessage());
        }
		catch (IOException e)
		{
			throw e;
		}

		// The caller owns the returned stream and must close it.
		return is;
	}

	private String fetchVersions(String path) {
		SharedPreferences prefs = AppPreferences.getPreferences();
		InputStream is = null;
		ByteArrayOutputStream  baos = null;
		String result = "";

		String username = prefs.getString("username","");
		String pwd = prefs.getString("password","");
		// The key is stored encrypted and is decrypted only when something is stored.
		String encPassword = prefs.getString("encpassword", "");
		if(encPassword != null && !encPassword.equals("")) {
			encPassword = Utility.decryptPassword(requireActivity().getApplicationContext(), encPassword);
		}
		String nc_url = "https://" + prefs.getString("servername","") + "/sc/evs/getVersions";

		try{
			is = postVersionRequest(nc_url, username, pwd, path, encPassword);
			baos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n = 0;

			// Reads in 1 KB chunks until read returns -1, so the whole reply is buffered before
			// parsing.
			while ((n=is.read(buf))>=0) {
				baos.write(buf, 0, n);
			}

			byte[] content = baos.toByteArray();
			String s = new String(content, "UTF-8");

			if(s != null && !s.trim().equals("")) {
				XmlResponseHandler myXmlHandler = new XmlResponseHandler(8, requireActivity().getApplicationContext());
				myXmlHandler.parseString(s);

				String status = myXmlHandler.getResult();

				// result stays empty unless a branch below sets it; onVersionsLoaded shows no
				// toast for an empty result.
				if (status.equals("SUCCESS")) {
					versionData = myXmlHandler.getItems();

					int nItems = 0;
					if(versionData != null) {
						nItems = versionData.size();
					}
					versionRows = new ArrayList<Object>();

					ArrayList<Object> latestRow = null;
					String lmd = "";
					String ver = "";
					String size = "0";
					// Entry 0 becomes the Latest row, and every later entry gets its own row built
					// from its ver, lmd and size.
					for (int i=0; i<versionData.size(); i++) {
						currentEntry = new Hashtable<String, String> ();

						currentEntry = versionData.get(i);

						if(i == 0) {
							latestPath = currentEntry.get("path");
							latestFileCount = currentEntry.get("fcount");
							latestRow = new ArrayList<Object>();

							lmd = "Latest";
							// The Latest row's version is the entry count, e.g. 4 server entries
							// give Latest version "4".
							ver = "" + nItems;
							size = "0";
							latestRow.add(0, ver);
							latestRow.add(1, "Latest");
							latestRow.add(2, "0");

						} else {
							currentRow = new ArrayList<String>();

							lmd = currentEntry.get("lmd");
							ver = currentEntry.get("ver");
							size = currentEntry.get("size");
						}
						if(i > 0) {
							currentRow.add(0, ver);
							currentRow.add(1, lmd);
							currentRow.add(2, size);
							// Inserting at the front reverses server order: entries L, A, B give
							// [B, A], and the Latest row then goes in front as [L, B, A]. The
							// adapter sorts again afterwards.
							versionRows.add(0, currentRow);
						}
					}

					versionRows.add(0, latestRow);

					result = "SUCCESS";
				} else if (status.indexOf("INVALID SERVER ADDRESS") != -1) {
					// result stays empty here, so the UI only shows the empty-list text while the
					// server address is refreshed.
					reauthenticate();

				} else if (status.equalsIgnoreCase("FAIL")) {
				String errorMessage = myXmlHandler.getErrorMessage();
					// compared without acting on it; the error message is returned either way
					errorMessage.equalsIgnoreCase("invalid username or password");
					result = myXmlHandler.getErrorMessage();
				} else if(status.equalsIgnoreCase("")) {

					result = "Server not responding";
				} else {
					result = myXmlHandler.getErrorMessage();
				}
			}
		} catch (org.apache.http.client.ClientProtocolException e) {
			result = "Protocol not working(401 Unauthorised.) ";

		} catch (NullPointerException e) {
		} catch (IOException e) {
			String certMessage = appContext.getResources().getString(R.string.client_certificate_exception);
			// A certificate failure keeps its resource message; any other I/O failure is reported
			// as lost connectivity.
			result = certMessage.equals(e.getMessage()) ? certMessage : "No Internet Connection";
		} catch (Exception e) {
			result = "Operation failed.Try again.";
		}
		finally {

			// Both streams are closed separately so a failure closing one still lets the other
			// close.
			try {
				if(is!=null) {
					is.close();
				}
			} catch (Exception e) { }

			try {
				if(baos!=null) {
					baos.close();
				}
			} catch (Exception e) { }
		}
		// Returns "SUCCESS", a server or local error message, or "" when nothing set it, which
		// includes a blank reply and a NullPointerException.
		return result;
	}

	private class LoadVersionsTask extends AsyncTask<String, Void, Void> {
		private String result = "";
		private boolean loaded;
		private VersionsDialogFragment fragment;

		private LoadVersionsTask(Context applicationContext, VersionsDialogFragment fragment) {
			this.fragment = fragment;
		}

		private void notifyFragment() {

			// Skips the callback once the fragment is detached, because onVersionsLoaded calls
			// requireActivity, which throws when there is no host.
			if(fragment != null && fragment.isAdded()) {
				fragment.onVersionsLoaded();
			}
		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				// Any escaping exception leaves result as "", which the UI treats as no message.
				result = fetchVersions(params[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		public String getResult() {
			return result;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Clears the loading text; onVersionsLoaded then sets the final empty-list text.
			emptyText.setText("");
			loaded = true;

			notifyFragment();
		}

		@Override
		protected void onPreExecute() {
			// The loading text is shown only while no rows are displayed.
			if (versionAdapter.isEmpty())
				emptyText.setText("Loading...");
		}
	}

	public void onVersionsLoaded() {
		String result = loadTask.getResult();

		// "NO FILE VERSIONS FOUND" takes this path too, so the list is built, possibly empty, with
		// no error toast.
		if (result.equalsIgnoreCase("SUCCESS") || result.equalsIgnoreCase("NO FILE VERSIONS FOUND")) {

			if (versionRows != null && versionRows.size() > 0) {
				for (int i=0; i<versionRows.size(); i++) {
					versionAdapter.addRow(versionRows.get(i));
				}
			}
			// Sorting comes before the other-device row is inserted, so that row stays first
			// instead of being sorted by its version "0".
			versionAdapter.sortRows();
			ArrayList<String> rowData = new ArrayList<String>();
			SharedPreferences prefs1 = AppPreferences.getPreferences();
			String backupTimOtherDevice = prefs1.getString("backupTimeForOtherDevice", "");
			if (!backupTimOtherDevice.equalsIgnoreCase("")) {
				// Columns match server rows: version "0", the stored backup time as the date
				// label, and a literal size text.
				rowData.add(0, "0");
				rowData.add(1, backupTimOtherDevice);
				rowData.add(2, "size");
				versionAdapter.insertRow(0, rowData);
			}
			versionAdapter.notifyDataSetChanged();
			return;
		} else if (result.equalsIgnoreCase("invalid username or password") || result.equalsIgnoreCase("INVALID PASSWORD") || result.equalsIgnoreCase("you are trying to access a canceled account.")) {

			// Credential and account errors wipe stored state and restart before telling the user.
			Utility.clearAllAndRestart(getActivity());

			Toast.makeText(requireActivity(), "Enter a valid username/email or password to access your account", Toast.LENGTH_SHORT).show();
		} else	if ((result.indexOf("INVALID SERVER ADDRESS") != -1)) {
			reauthenticate();

		} else if (result.equalsIgnoreCase("AUTHENTICATION FAILED")) {
			Utility.clearAllAndRestart(requireActivity().getApplicationContext());
			Utility.showShortToast(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
		} else if (result.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")) {
			Utility.clearAllAndRestart(requireActivity().getApplicationContext());
			Utility.showShortToast(requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.account_not_yet_configured));
		} else	if (result.indexOf("Your account is temporarily unavailable") != -1) {
			Utility.showShortToast(requireActivity(), getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));

		} else if (!result.equalsIgnoreCase("") && hostActivity.getApplicationContext() != null) {
			Toast toast = Toast.makeText(hostActivity.getApplicationContext(), result, Toast.LENGTH_SHORT);
			toast.show();
		}

		// Runs for every path except success, setting the empty-list text from what the adapter
		// now holds.
		if(versionAdapter.getCount() > 0) {
			emptyText.setText("");
		}
		else {
			emptyText.setText("No Versions");
		}
	}

	private void showVersionDetail(ArrayList<Object> rowData) {
		// The dialog is dismissed before the download call, which goes to another fragment.
		dismiss();
		Object fileDetailFragment = null;

		// Uses the detail pane when it exists, otherwise the list fragment; either must be a
		// FileDetailFragment or the cast fails.
		if(getParentFragmentManager().findFragmentById(R.id.id_detailfragment)  == null){
			fileDetailFragment = getParentFragmentManager().findFragmentById(R.id.id_listfragment);
		}
		else{
			fileDetailFragment = getParentFragmentManager().findFragmentById(R.id.id_detailfragment);
		}

		((FileDetailFragment) fileDetailFragment).downloadFile(fileName, filePath, drivePath, rowData.get(0).toString());
	}

	private void reauthenticate() {
		Runnable runable = new Runnable(){
			@Override
			public void run() 	{
				SharedPreferences prefs = AppPreferences.getPreferences();

				// Refreshes the server address with the stored credentials on a new thread, away
				// from the UI thread.
				AccountLoginHelper.fetchServerAddress(prefs.getString("username",""), prefs.getString("password",""), appContext);
			}
		};

		Thread mythread = new Thread(runable);
		mythread.start();
	}

	/**
	 * Displays the shared row list; each row is a list whose column 0 is the version and column 1
	 * the date label.
	 */
	private class VersionAdapter extends BaseAdapter {
		private ArrayList<Object> rows;

		LayoutInflater inflater;

		public VersionAdapter(Context c, int resId, ArrayList<Object> itemList)	{
			rows = itemList;
			inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		}

		public void insertRow(int index, Object row) {
			rows.add(index, row);
		}

		public void addRow(Object row) {
			rows.add(row);
		}

		public void sortRows()	{
			Collections.sort(rows, sortComparator );
		}

		Comparator<Object> sortComparator = new Comparator<Object>(){
			@Override 
			public int compare(Object nr1, Object nr2) 
			{ 
				ArrayList<?> row1 = (ArrayList<?>) nr1;
				ArrayList<?> row2 = (ArrayList<?>) nr2;
			
				// Versions are compared as strings taken from column 0, newest first: a longer
				// number is the larger one.
				String txt1 = row1.get(0).toString();
			
				String txt2 = row2.get(0).toString();
				
				int ret;
				
				// For example "12" against "9": the lengths differ, so ret = 1 - 2 = -1 and "12"
				// comes first; "3" against "2" has equal lengths, and "2".compareTo("3") is
				// negative, so "3" comes first.
				if(txt1.length() != txt2.length())
				  ret = txt2.length() - txt1.length();
				else
				  ret = txt2.compareTo(txt1);
				  
				return ret;
			} 
		}; 	
		
		/**
		 * Plain ascending string order of column 0, so "10" would come before "9".
		 */
		Comparator<Object> nameComparator = new Comparator<Object>(){
			 
			@Override 
			public int compare( Object nr1, Object nr2 ) 
			{ 
				 ArrayList<?> row1 = (ArrayList<?>) nr1;
				 ArrayList<?> row2 = (ArrayList<?>) nr2;
				 
				 String txt1 = row1.get(0).toString();
				 
				 String txt2 = row2.get(0).toString();
				
				 return txt1.compareTo(txt2);
			} 
		}; 	

		@Override 
	    public int getCount() 
	    { 
			return rows.size(); 
	    }	  

		@Override 
		public Object getItem(int pos) 
		{ 
			return rows.get(pos); 
	    }	  

		@Override 
		public long getItemId(int pos) 
	    { 
	      // Every row reports id 0.
	      return 0;
	    }
		
		@Override 
	    public View getView(int pos, View inView, ViewGroup parent) 
		{		 
			View v = inView;
			
			ArrayList<?> rowData;
			if (v == null) 
			{ 
				// Inflates only when no recycled view is passed in.
				v = inflater.inflate(R.layout.contactversiondata, null); 		      
			} 
		 
			rowData = (ArrayList<?>) getItem(pos);
			// Null or empty rows skip the text update.
			if (rowData != null && rowData.size() > 0) 
			{
				TextView fversion = (TextView) v.findViewById(R.id.id_version_value);
				TextView lastbackup = (TextView) v.findViewById(R.id.id_version_last_backup);				

				String vol = rowData.get(0).toString();
				String mac = rowData.get(1).toString();				

				fversion.setText("Version " + vol);	
				lastbackup.setText(mac);																															
			}	
			return v; 
		}
	}    		 
}
