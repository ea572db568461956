/*
 * Shows a dialog listing the server-side versions of the contacts.xml file under a selected drive,
 * and passes the picked version to the hosting activity. onCreateView binds OrderAdapter to an
 * empty list and starts ListVersionTask. Its background step posts the stored credentials to the
 * getVersions endpoint and fills the m_orders field from the parsed XML. onTaskCompleted then runs
 * on the UI thread and either copies those rows into the adapter, sorts them newest first and may
 * add a "Latest Backup" row on top, or turns the result string into a toast and, for account
 * errors, wipes stored data.
 */
package com.dordero.android.ibackup.activity.phone;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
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

public class VersionListingFragment extends BaseFragment {

	/**
	 * Application context saved in onAttach; getServerThreadCall's worker thread and the backed-up
	 * branch of onTaskCompleted use it instead of getActivity().
	 */
	Context context;
	private File root = null;

	/**
	 * Full path of the file downloadContactXML last began writing. It is set before the output
	 * stream is opened, so it names the file even when that open fails.
	 */
	private String strDeleteFile = "";
	private VersionListingFragment.OrderAdapter m_adapter;
	/**
	 * Starts as the very list the adapter wraps. On a successful parse getVersionForContact
	 * replaces it with a fresh list, so from then on it is a separate staging list that
	 * onTaskCompleted copies into the adapter.
	 */
	private ArrayList<Object> m_orders = null;
	/**
	 * Row under construction in the parse loop, laid out as [version, last modified date, size].
	 */
	private ArrayList<String> tpm_orders = null;
	/* variables for xml generation */
	private String strPassword = "";
	private String strUsername = "";
	
	private XMLParser parser = null;
	private SharedPreferences settings = null;
	private String strSelectedDrivePath = "";
	String strHostID = "";

	/**
	 * Response status from the parser for the most recent request.
	 */
	private String strResponse= "";
	/**
	 * strCommonPath and strTotalFiles take the "path" and "fcount" values of the first parsed
	 * entry, which is not listed as a version.
	 */
	String strCommonPath = "";
	String strTotalFiles = "0";

	private ArrayList<Hashtable<String, String>> listTotalData = null;
	private Hashtable<String, String> tempTableData = null;

	private ListView lv = null;
	private String acctType = "";
	
	View footerView=null;

	/**
	 * Holds the RESTORE_STATUS response header, or "" when it is absent.
	 * OpenHttpConnectionForPrivateXMLDownload writes it and downloadContactXML reads it right
	 * after that call, so the call has to come first.
	 */
	private String strRestoreStatus = null;
	
	ArrayList<Object> pageResult=null;

	private String selectedDriveName = "";
	/**
	 * isMyPhone together with isBackedup picks which stored backup time, if any, becomes the top
	 * "Latest Backup" row.
	 */
	private boolean isMyPhone = false;
	private TextView textEmpty = null;
	
	/**
	 * Kept so that onTaskCompleted can read the task's result string once the task finishes.
	 */
	private ListVersionTask versionTask = null;
	private String strResultData = "";
	
	private FragmentActivity ofragActivity = null;

	AdapterView.AdapterContextMenuInfo info = null;

	TelephonyManager mTelephonyMgr = null;
	String strDeviceID = "";
	String strDeviceName = "";

	private Boolean isBackedup = false;
	
	/**
	 * Expected argument keys are "drivepath", "hostid", "drivename", "ismyphone" and "isbackedup".
	 * A missing boolean falls back to false.
	 */
	public static VersionListingFragment getInstance(Bundle args) {
		VersionListingFragment fragment = new VersionListingFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		Bundle b = getArguments();
		settings = getActivity().getSharedPreferences("IBackupPrefFile", 0);
		
		getDialog().setCanceledOnTouchOutside(false);
		getDialog().setTitle("Versions");
		if (b != null) {
			strSelectedDrivePath = b.getString("drivepath");
			strHostID = b.getString("hostid");
			selectedDriveName = b.getString("drivename");
			// Passing the current field as the default keeps false when the key is absent.
			isMyPhone =	b.getBoolean("ismyphone", isMyPhone);
			isBackedup =  b.getBoolean("isbackedup", false);
		}
		
		// For the "mac" and "evs" account types, compared without regard to case, the host id from
		// the arguments is replaced by "0".
		if(acctType.equalsIgnoreCase("mac") || acctType.equalsIgnoreCase("evs")){
			strHostID = "0";
		}
		View view = inflater.inflate(R.layout.contactversion, null);
		textEmpty = (TextView)view.findViewById(R.id.empty);

		// The adapter keeps this exact list object rather than a copy, so anything added through
		// m_adapter also lands here until the background parse reassigns the field.
		m_orders = new ArrayList<Object>();
		this.m_adapter = new VersionListingFragment.OrderAdapter(getActivity().getApplicationContext(), R.layout.contactdata, m_orders);
		lv = (ListView) view.findViewById(android.R.id.list);
		lv.setAdapter(this.m_adapter);

		lv.setTextFilterEnabled(true);
		lv.setItemsCanFocus(true);
		lv.setFastScrollEnabled(true);

		pageResult = new ArrayList<Object>();

		// Each row item is the whole ArrayList<String> row, and the click handler passes it on
		// unchanged.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {

				displayContactScreen((ArrayList<Object>)lv.getItemAtPosition(position));
			}
		});
		
		// The task is given this fragment so that onPostExecute can call back into
		// onTaskCompleted.
		versionTask = new ListVersionTask(VersionListingFragment.this);

		// From API 11 on, execute() runs tasks one at a time on a shared serial executor. The
		// thread pool lets this request run alongside any other AsyncTask.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			versionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			versionTask.execute();
		}
		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException unless the host is a FragmentActivity.
		ofragActivity   =   (FragmentActivity) activity;
		context = activity.getApplicationContext();
	}
	
	/**
	 * The dialog is dismissed first. The activity then receives the row's date (index 1) and
	 * version (index 0) plus the drive path and name. For the "Latest Backup" row the version is
	 * "0". The activity has to implement VersionClickListener, or the cast throws
	 * ClassCastException.
	 */
	private void displayContactScreen(ArrayList<Object> alData) {
		this.dismiss();
		((VersionClickListener)getActivity()).onVersionClickReload(alData.get(1).toString(), strSelectedDrivePath, alData.get(0).toString(), selectedDriveName);
		
	}

	/**
	 * Runs the version request off the UI thread. The result string stays in strResult until
	 * onTaskCompleted reads it through getResult.
	 */
	private class ListVersionTask extends AsyncTask<Uri, Void, Void> {
        private VersionListingFragment activity;
        private String strResult = "";
        /**
         * Set once onPostExecute has run, so that a target attached later through setActivity
         * still gets the completion.
         */
        private boolean completed;

        private ListVersionTask(VersionListingFragment activity) {
            this.activity = activity;
        }

        public String getResult() {
            return strResult;
        }

        @Override
        protected void onPreExecute() {
        	// The loading text appears only while there are no rows to show.
        	if(m_adapter.isEmpty())
        		textEmpty.setText("Loading...");
        }

		/**
		 * The request path is the drive path plus "/contacts.xml", for example "/D" becomes
		 * "/D/contacts.xml". This call also writes the shared m_orders field. AsyncTask makes that
		 * write visible to onPostExecute.
		 */
		@Override
		protected Void doInBackground(Uri... params) {

			// fetch the versions of the contacts file
			strResult =	getVersionForContact(strSelectedDrivePath + "/contacts.xml");

			return null;
		}

        @Override
        protected void onPostExecute(Void result) {
        	textEmpty.setText("");
            // The flag is raised before notifying, so a later setActivity call delivers the result
            // again instead of losing it.
            completed = true;
            notifyActivityTaskCompleted();
        }

        /**
         * Switches the callback target. If the task has already finished, the new target is
         * notified straight away.
         */
        private void setActivity(VersionListingFragment activity) {
            this.activity = activity;
            if (completed) {
                notifyActivityTaskCompleted();
            }
        }

        private void notifyActivityTaskCompleted() 
        {  
            if (null != activity) {
                    activity.onTaskCompleted();
            }
        }
    }

	private void onTaskCompleted()
	{
		strResultData = versionTask.getResult();
		// "NO FILE VERSIONS FOUND" counts as success. In that case the field is not reassigned and
		// nothing is copied, so only the "Latest Backup" row can appear.
		if(strResultData.equalsIgnoreCase("SUCCESS") || strResultData.equalsIgnoreCase("NO FILE VERSIONS FOUND")) {
			if(m_orders != null && m_orders.size() > 0){
				// After a successful parse, m_orders and the adapter's list are different objects.
				// This loop is what actually makes the parsed rows visible.
				for (int x = 0; x < m_orders.size(); x++) {
					this.m_adapter.add(m_orders.get(x));
				}
			}
			// Sorting happens before the "Latest Backup" row is inserted, so that row stays at
			// index 0 whatever its version string.
			m_adapter.desc_sort();
			// The row for this phone uses version "0", which getView renders as "Latest Backup".
			// Index 2 holds the literal "size" and is never shown.
			if(isMyPhone && isBackedup){

				ArrayList<String> alDriveListOS = new ArrayList<String>();
				String backupTime = context.getSharedPreferences("IBackupPrefFile", 0).getString("backupTime","");

				// No row is added when no backup time has been stored.
				if(!backupTime.equalsIgnoreCase("")){
					alDriveListOS.add(0,"0");
					alDriveListOS.add(1,backupTime);
					alDriveListOS.add(2,"size");
					m_adapter.add(0,alDriveListOS);
				}

			}
			// For another device the time comes from "backupTimeForOtherDevice" instead, and it is
			// added whether or not isBackedup is set.
			if(!isMyPhone){

				ArrayList<String> alDriveListOS = new ArrayList<String>();
				String backupTime = getActivity().getSharedPreferences("IBackupPrefFile", 0).getString("backupTimeForOtherDevice","");

				if(!backupTime.equalsIgnoreCase("")){
					alDriveListOS.add(0,"0");//driveName
					alDriveListOS.add(1,backupTime);//lastBackup
					alDriveListOS.add(2,"size");
					m_adapter.add(0,alDriveListOS);
				}

			}
			// The adapter's list was changed directly, so the view is refreshed only by this
			// explicit notify.
			m_adapter.notifyDataSetChanged();
		}

		else {
			// Bad credentials, a canceled account, an authentication failure or an unconfigured
			// account all clear stored data through Utility.deleteAlldata before showing a
			// message.
			if(strResultData.equalsIgnoreCase("invalid username or password") || strResultData.equalsIgnoreCase("INVALID PASSWORD")){

				Utility.deleteAlldata(getActivity());
				Toast.makeText(getActivity(), "Enter a valid username/email or password to access your account",Toast.LENGTH_SHORT).show();

			}else if(strResultData.equalsIgnoreCase("you are trying to access a canceled account.")){
				
				Utility.deleteAlldata(getActivity());
				Toast.makeText(getActivity(), "Enter a valid username/email or password to access your account",Toast.LENGTH_SHORT).show();


			}
			else if(strResultData.indexOf("INVALID SERVER ADDRESS") != -1){
				// A result containing "INVALID SERVER ADDRESS" starts a background refresh of the
				// server address and shows no toast.
				getServerThreadCall();
			}
			else if(strResultData.equalsIgnoreCase("AUTHENTICATION FAILED")){
				Utility.deleteAlldata(getActivity());
				Utility.showToast(getActivity().getApplicationContext(),getActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));
			}else if(strResultData.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")){
				Utility.deleteAlldata(context);
				Utility.showToast(context,context.getResources().getString(R.string.account_not_yet_configured));
			}else if(strResultData.indexOf("Your account is temporarily unavailable") != -1) {
				Utility.showToast(getActivity().getApplicationContext(),getActivity().getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
			}
			else if(!strResultData.equalsIgnoreCase("")){
				if(ofragActivity.getApplicationContext()!=null)
					if(strResultData!=null)
						Toast.makeText(ofragActivity.getApplicationContext(), strResultData, Toast.LENGTH_SHORT).show();
			}

			// The empty-state text reads "No Versions" only when the adapter has no rows at all.
			if (m_adapter.getCount() > 0)
				textEmpty.setText("");
			else
				textEmpty.setText("No Versions");	
		}
	}

	/**
	 * Downloads a file into the app's external data folder under contact/other. It returns
	 * "SUCCESS", or a message taken from the server's XML error or from the exception that was
	 * caught. When the caller's key is empty, the username is used as the key. An "evs" account
	 * instead uses the decrypted "encpassword" preference.
	 */
	private String downloadContactXML(String strDeviceName, String strHostID, String strVersionID, String encrytionKey) {

		FileOutputStream fos = null;
		InputStream fromServerStream = null;
		String strTempFileName;
		String strResult = "";
		String strPvtKey = encrytionKey;
		int count;

		try {
			root = Environment.getExternalStorageDirectory();

			// contact directory
			File file = new File(root.getAbsolutePath()
					+ "/Android/data/" + getActivity().getApplication().getPackageName()
					+ "/contact/other");

			// mkdirs also creates any missing parent folders. Its boolean result is not checked.
			if (!file.exists())
				file.mkdirs();


			SharedPreferences settings = getActivity().getApplicationContext().getSharedPreferences("IBackupPrefFile", 0);
			strUsername = settings.getString("username", strUsername);
			strPassword = settings.getString("password", strPassword);
			if(strPvtKey==null || strPvtKey.equals(""))
				strPvtKey = strUsername;

			if(acctType.equalsIgnoreCase("evs")){
				strPvtKey = settings.getString("encpassword", "");
				if(strPvtKey == null)
					strPvtKey ="";

				if(strPvtKey!=null && !strPvtKey.equalsIgnoreCase(""))
					strPvtKey = Utility.getDecryptedPvtKey(getActivity().getApplicationContext(), strPvtKey);
			}
			String strUrl = "https://" + settings.getString("servername", "")+  "/evs/downloadFile";
			
			/* OPENS THE HTTP URL CONNECTION and get input stream. */
			try {
				fromServerStream = OpenHttpConnectionForPrivateXMLDownload(strUrl,strUsername,strPassword,strDeviceName,strHostID,"1",strPvtKey);

				BufferedInputStream bufInstream = new BufferedInputStream(fromServerStream);
				// With RESTORE_STATUS "ERROR" the body is an XML error document instead of file
				// data. It is read in full into memory and parsed, and nothing is written to disk.
				if (strRestoreStatus.equalsIgnoreCase("ERROR")) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();

					// If not successful the xml data is return as a stream 
					byte[] buffer = new byte[1024];
					while (true) {
						count = fromServerStream.read(buffer);
						if (count < 0)
							break;
						baos.write(buffer, 0, count);
					}

					// baos now contains all the data
					byte[] data = baos.toByteArray();
					String strXML = new String(data,"UTF-8");

					// parse xml
					if (strXML.trim().equals("")) {
						// A blank error body is reported as the server not responding.
						return "Server not responding";
					}

					parser = new XMLParser(8, getActivity().getApplicationContext());
					parser.parseDocument(strXML);

					strResponse = parser.getResponse();
					// An "INVALID SERVER ADDRESS" error starts the address refresh and returns "",
					// which at this point is still the value of strResult.
					if ((parser.getErrorMessage()).equalsIgnoreCase("invalid username or password")) {
						return "Enter a valid username/email or password to access your account";
					}else if(parser.getErrorMessage().indexOf("INVALID SERVER ADDRESS") != -1){
						this.getServerThreadCall();
						return strResult;
					}
					else {
						return parser.getErrorMessage();
					}
				}

				// file download to local storage
				strTempFileName = file + "/" + strDeviceName;
				// The local name is the device name inside the contact/other folder, for example
				// "phone1" becomes ".../contact/other/phone1". An existing file with that name is
				// overwritten.
				strDeleteFile = strTempFileName;
				try {
					fos = new FileOutputStream(strTempFileName);
				} catch (Exception e) {
					// the outer handlers report a stream that cannot be opened
					throw e;
				}

				/* Read the file input stream. */
				byte[] buffer = new byte[1024];
				// Data is copied in 1024-byte chunks until read returns -1. A read that returns 0
				// would also end the loop.
				while ((count = bufInstream.read(buffer)) > 0) {
					fos.write(buffer, 0, count);
				}
				fromServerStream.close();
				bufInstream.close();
				fos.close();

			} catch (ClientProtocolException e) {
				// Failures inside the connection helper arrive as ClientProtocolException or as a
				// plain IOException, and the plain one lands in the last, generic catch.
				// FileNotFoundException here comes from opening the local output file.
				strResult = "Protocol not working(401 Unauthorised.) ";
				return strResult;
			} catch (MalformedURLException e) {
				strResult = "Invalid Url";
				return strResult;
			} catch (ProtocolException e) {
				strResult = "Protocol not working(2000 Connection failed.) ";
				return strResult;
			} catch (FileNotFoundException e) {
				strResult = "Unable to download the file";
				return strResult;
			} catch (Exception e) {
				strResult = "Operation failed.Try again.";
				return strResult;
			}

			strResult = "SUCCESS";
			return strResult;

		} finally {
			// Streams are closed again on every exit path and any error is ignored. A second close
			// of an already closed stream does nothing further.
			try {
				if (fromServerStream != null)
					fromServerStream.close();
				if (fos != null)
					fos.close();
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Fetches the server address on a new thread using the stored username and password. It uses
	 * the application context, so it keeps working after this fragment detaches.
	 */
	private void getServerThreadCall()
	{

		Runnable r = new Runnable() {  

			public void run() { 
				SharedPreferences settings = context.getSharedPreferences("IBackupPrefFile", 0);
				String strUserName = settings.getString("username", "");
				String strPassword = settings.getString("password", "");

				HttpUtils.getServerAddress(strUserName, strPassword, context);
			}
		};
		new Thread(r).start();

	}

	/**
	 * Posts a form to strURL and returns the response stream, wrapped in GZIPInputStream when the
	 * server gzips it. As a side effect it sets strRestoreStatus. strVersionId does not appear in
	 * the body.
	 */
	private InputStream OpenHttpConnectionForPrivateXMLDownload(String strURL,
			String strUid,String strPwd,String strDeviceName,String strHostid,String strVersionId,String strPvtKey) throws IOException {
		URL url;
		DataOutputStream out = null;
		InputStream in = null;

		try {
			if(strPvtKey == null)
				strPvtKey = "";
			// The body holds uid, pwd, p as host id slash device name, an empty version, and
			// pvtkey only when non-empty. For example host "5" and device "phone1" give
			// p=5%2Fphone1.
			String strXmlString = "uid=" + URLEncoder.encode(strUid, "UTF-8") +
					"&pwd=" + URLEncoder.encode(strPwd, "UTF-8")+
					"&p=" + URLEncoder.encode(strHostid + "/" + strDeviceName, "UTF-8") +
					"&version=" + URLEncoder.encode("", "UTF-8") ;

			if(!(strPvtKey.equals(""))){
				strXmlString += "&pvtkey=" + URLEncoder.encode(strPvtKey, "UTF-8");	
			}


			url = new URL(strURL);
			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
			try {
				// The connection uses the socket factory from
				// Utility.getSSLSocketFactory_Certificate. Any of the four setup failures becomes
				// an IOException.
				connection.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(this.getActivity().getApplicationContext()));
			} catch (CertificateException e) {

				throw new IOException(this.getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {

				throw new IOException(this.getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {

				throw new IOException(this.getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {

				throw new IOException(this.getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} 
			connection.setRequestMethod("POST");
			// Asking for gzip is paired with the Content-Encoding check below, which unwraps the
			// response only when the server actually compressed it.
			connection.setRequestProperty("Accept-Encoding","gzip");
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);

			out = new DataOutputStream(connection.getOutputStream());
			out.writeBytes(strXmlString);
			out.flush();
			out.close();

			// Reading a header makes the request complete and wait for the response. The header
			// therefore reflects the body written above.
			strRestoreStatus = connection.getHeaderField("RESTORE_STATUS");
			if (strRestoreStatus == null)
			{
				strRestoreStatus="";
			}

			in = connection.getInputStream();
			// getContentEncoding can return null, which the check below treats as uncompressed.
			String contentEncoding = connection.getContentEncoding();
			if (contentEncoding != null
					&& contentEncoding.equalsIgnoreCase("gzip")) {
				in = new GZIPInputStream(in);
			}
		} catch (ClientProtocolException e) {
			// ClientProtocolException is also an IOException, so it is caught first and keeps its
			// message. Every other IOException from this try is rethrown with the fixed message
			// "No Internet Connection".
			throw new ClientProtocolException(e.getMessage());
		}catch (IOException e) {
			throw new IOException("No Internet Connection");
		}

		return in;
	}

	// fetch the list of versions of the contacts file
	private String getVersionForContact(String strContactXml){

		// Posts the file path with the stored credentials to the getVersions endpoint and reads
		// the whole reply into memory. On "SUCCESS" it rebuilds m_orders from the parsed entries
		// and returns "SUCCESS". Otherwise it returns an error string, or "" for an empty body, an
		// invalid server address or a NullPointerException inside the try.
		InputStream fromServerStream = null;
		ByteArrayOutputStream baos = null;
		String strReturnValue ="";
		int count;

		// get username and password
		settings = getActivity().getSharedPreferences("IBackupPrefFile", 0);
		strUsername = settings.getString("username", strUsername);
		strPassword = settings.getString("password", strPassword);

		// An empty "encpassword" preference sends no pvtkey. A non-empty one is decrypted first.
		String strPvtKey = this.settings.getString("encpassword", "");
		if(strPvtKey == null)
			strPvtKey = "";
		else if(!strPvtKey.equalsIgnoreCase("")){
			strPvtKey = Utility.getDecryptedPvtKey(this.getActivity().getApplicationContext(), strPvtKey);
		}
		// This endpoint sits under "/sc/evs", while downloads go to "/evs".
		String strUrl = "https://" + this.settings.getString("servername", "") + "/sc/evs/getVersions";
		try {

			fromServerStream = OpenHttpConnectionForContactVersion(strUrl,strUsername,strPassword,strContactXml,strPvtKey);
			baos = new ByteArrayOutputStream();

			byte[] buffer = new byte[1024];
			// The loop ends only at end of stream (-1), so the whole reply is buffered before
			// parsing.
			while (true) {
				count = fromServerStream.read(buffer);
				if (count < 0)
					break;
				baos.write(buffer, 0, count);
			}

			byte[] data = baos.toByteArray();
			String strXML = new String(data, "UTF-8");

			// parse xml
			if (strXML.trim().equals("")) {
				// An empty reply returns "". onTaskCompleted then shows "No Versions" and no
				// toast.
				return strReturnValue;
			}

			parser = new XMLParser(8, this.getActivity().getApplicationContext());
			parser.parseDocument(strXML);
			strResponse = parser.getResponse();
			if (strResponse.equals("SUCCESS")) {

				listTotalData = parser.getTotalList();
				m_orders = new ArrayList<Object>();
				String strFileVersions="";
				String strFileLastModifiedDate="";
				String strFileSize="";

				// Entry 0 is a header carrying the path and file count. Every later entry is one
				// version.
				for (int i = 0; i < listTotalData.size(); i++) {
					tempTableData = new Hashtable<String, String>();
					tempTableData = listTotalData.get(i);
					if(i==0)
					{
						strCommonPath=(String)tempTableData.get("path");
						strTotalFiles=tempTableData.get("fcount");
					}
					else{
						tpm_orders = new ArrayList<String>();
						strFileLastModifiedDate=tempTableData.get("lmd");
						strFileVersions=tempTableData.get("ver");
						strFileSize = tempTableData.get("size");

					}
					// Each row is inserted at the front, which reverses the server's order. For
					// example header, v1, v2 gives [[2,…],[1,…]]. desc_sort fixes the final order
					// later anyway.
					if(i > 0){
						tpm_orders.add(0,strFileVersions);
						tpm_orders.add(1,strFileLastModifiedDate);
						tpm_orders.add(2,strFileSize);
						m_orders.add(0,tpm_orders);
					}
				}
				strReturnValue = "SUCCESS";

			}else if(strResponse.indexOf("INVALID SERVER ADDRESS") != -1){
				// The refresh runs in the background and "" is returned, so the user sees only the
				// empty-list text.
				this.getServerThreadCall();
				return strReturnValue;
			}
			else{

				// A "FAIL" response returns the parser's error message. An empty response becomes
				// "Server not responding".
				if(strResponse.equalsIgnoreCase("FAIL")){
					if((parser.getErrorMessage()).equalsIgnoreCase("invalid username or password"))
						strReturnValue = parser.getErrorMessage();
					else
						strReturnValue = parser.getErrorMessage();
				}
				else if(strResponse.equalsIgnoreCase(""))
					strReturnValue = "Server not responding";
				else
					strReturnValue = parser.getErrorMessage();
			}

		} catch (ClientProtocolException e) {
			// Exceptions become user-facing strings in this order: protocol failure, then
			// NullPointerException as "", then any other IOException as "No Internet Connection",
			// then everything else.
			strReturnValue = "Protocol not working(401 Unauthorised.) ";
		} catch (NullPointerException e) {
			strReturnValue = "";
		} catch (IOException e) {
			strReturnValue = "No Internet Connection";
		}catch (Exception e) {
			strReturnValue = "Operation failed.Try again.";
		} finally {
			try {
				if (fromServerStream != null)
					fromServerStream.close();
				if (baos != null)
					baos.close();
			} catch (Exception e) {
			}
		}

		return strReturnValue;
	}


	private InputStream OpenHttpConnectionForContactVersion(String strURL,
			String strUid,String strPwd,String strContactPath,String strPvtKey) throws IOException {
		URL url;
		DataOutputStream out = null;
		InputStream in = null;

		try {
			if(strPvtKey == null)
				strPvtKey = "";
			// The body carries uid, pwd and p as the full file path. Unlike the download request
			// it has no version field, and no RESTORE_STATUS header is read.
			String strXmlString = "uid=" + URLEncoder.encode(strUid, "UTF-8") +
					"&pwd=" + URLEncoder.encode(strPwd, "UTF-8")+
					"&p=" + URLEncoder.encode(strContactPath, "UTF-8");

			if(!(strPvtKey.equals(""))){
				strXmlString += "&pvtkey=" + URLEncoder.encode(strPvtKey, "UTF-8");	
			}


			url = new URL(strURL);
			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
			try {
				connection.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(this.getActivity().getApplicationContext()));
			} catch (CertificateException e) {
				
				throw new IOException(this.getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				
				throw new IOException(this.getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				
				throw new IOException(this.getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				
				throw new IOException(this.getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} 
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Accept-Encoding","gzip");
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);

			out = new DataOutputStream(connection.getOutputStream());
			out.writeBytes(strXmlString);
			out.flush();
			out.close();

			in = connection.getInputStream();
			String contentEncoding = connection.getContentEncoding();
			if (contentEncoding != null
					&& contentEncoding.equalsIgnoreCase("gzip")) {
				in = new GZIPInputStream(in);
			}
		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		}catch (IOException e) {
			throw new IOException("No Internet Connection");
		}

		return in;
	}

	/**
	 * List adapter over rows of ArrayList<String>, where index 0 is the version and index 1 is the
	 * date.
	 */
	private class OrderAdapter extends BaseAdapter {

		private ArrayList<Object> items;
		LayoutInflater vi;


		public OrderAdapter(Context context, int textViewResourceId, ArrayList<Object> items) {
			// The caller's list is kept by reference, so add() and sorting act directly on that
			// list.
			this.items = items;
			vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void add(Object object) {
			items.add(object);
		}

		public void add(int index, Object object) {
			items.add(index,object);
		}

		public void asc_sort(){
			// Plain string order, so "10" sorts before "9".
			Collections.sort(items, asc_compar);
		}

		public void desc_sort(){
			Collections.sort(items, desc_compar);
		}

		/**
		 * Example: "9" against "10" gives 2 - 1 = 1, so "10" comes first. For "12" against "11"
		 * the lengths match, and reversed compareTo puts "12" first. Every item must be a
		 * non-empty ArrayList<String>, or the cast or get(0) throws.
		 */
		Comparator<Object> desc_compar = new Comparator<Object>(){

			@Override
			public int compare(Object object1, Object object2) {

				ArrayList<String> p1 = (ArrayList<String>) object1;
				ArrayList<String> p2 = (ArrayList<String>) object2;

				// Newest first: a longer number is the larger one.
				if (p1.get(0).toString().length() != p2.get(0).toString().length())
					return p2.get(0).toString().length() - p1.get(0).toString().length();
				return p2.get(0).toString().compareTo(p1.get(0).toString());
			}
		};

		Comparator<Object> asc_compar = new Comparator<Object>(){

			@Override
			public int compare(Object object1, Object object2) {

				ArrayList<String> p1 = (ArrayList<String>) object1;
				ArrayList<String> p2 = (ArrayList<String>) object2;

				return (p1.get(0).toString().compareTo(p2.get(0).toString()));
			}
		};


		/**
		 * Reuses convertView when one is given. Only the version and date are filled in, and index
		 * 2 (size) is never displayed.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				v = vi.inflate(R.layout.contactversiondata, null);
			}

			ArrayList<String> alMailData = null;
			alMailData = (ArrayList<String>) getItem(position);
			// A row needs at least two entries, because index 1 is read as the date.
			if (alMailData != null && alMailData.size() > 0) {

				TextView tvVersion = (TextView) v.findViewById(R.id.id_version_value);
				TextView tvDate = (TextView) v.findViewById(R.id.id_version_last_backup);
				String strVersion = alMailData.get(0).toString();
				String strDate = alMailData.get(1).toString();
				// Version "0" is the marker for the row that onTaskCompleted adds from the stored
				// backup time.
				if(strVersion.equalsIgnoreCase("0"))
					tvVersion.setText("Latest Backup");
				else
					tvVersion.setText("Version "+strVersion);
				tvDate.setText(strDate);

			}
			return v;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int index) {
			return items.get(index);
		}

		@Override
		public long getItemId(int arg0) {
			// Every id is 0. The click handler looks rows up by position.
			return 0;
		}

	}

	/**
	 * The hosting activity must implement this interface. displayContactScreen passes the date,
	 * drive path, version and drive name, in that order.
	 */
	interface VersionClickListener{    
		public void onVersionClickReload(String strFileUpdatedDate, String strRestorePath, String strVersion, String strSelectedDrive);
	}
	
}
