/*
 * Shows a dialog listing the stored versions of the calendar backup file (events.xml under the
 * selected drive path) and hands the chosen version back to the host activity. onCreateView reads
 * the drive arguments, binds an OrderAdapter to the list first held in m_orders, and starts
 * ListVersionTask. The task's background step posts the stored credentials, the path and an
 * optional private key to the server's getVersions endpoint over HTTPS, then parses the XML reply
 * into a fresh m_orders list. onTaskCompleted then copies those rows into the adapter, sorts them
 * newest first and puts a "Latest Backup" row on top, or it turns the server's error text into
 * toasts, data wipes or a server-address lookup. Tapping a row passes its version and date to the
 * host through VersionClickListenerCalendar and closes the dialog.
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

/**
 * Each list row is an ArrayList whose index 0 holds the version, index 1 the last-modified date
 * and index 2 the size, all as strings.
 */
public class VersionListingCalendarFragment extends BaseFragment {

	/**
	 * The host activity itself, set in onAttach; onAttach throws if the host does not implement
	 * the interface.
	 */
	private VersionClickListenerCalendar versionClickListener = null;
	/**
	 * The application context, used by getVersionForContact on the background thread to read
	 * preferences and decrypt the key.
	 */
	Context						context;
	private File root						 = null;
	private String		strDeleteFile		 = "";
	private OrderAdapter m_adapter;
	/**
	 * The adapter keeps the list instance passed at creation. getVersionForContact assigns a new
	 * list here on each successful parse, so rows reach the screen only when onTaskCompleted
	 * copies them across.
	 */
	private ArrayList<Object> m_orders						= null;
	private ArrayList<String>	tpm_orders				= null;
	private String				strPassword 			= "";
	private String				strUsername 			= "";
	private XMLParser 			parser					= null;
	private SharedPreferences	settings				= null;
	private String				strSelectedDrivePath	= "";
	String				strHostID				= "";
	private	String				strResponse				= "";
	String				strCommonPath			= "";
	String				strTotalFiles			= "0";
	/**
	 * Entries parsed from the getVersions reply; entry 0 carries the common path and file count,
	 * and every later entry is one version.
	 */
	private ArrayList<Hashtable<String, String>> listTotalData = null;
	private Hashtable<String, String> 			tempTableData 			= null;
	private ListView lv = null;
	private String acctType = "";
	View footerView = null;
	/**
	 * RESTORE_STATUS header of the last download response, or "" when the header is absent;
	 * downloadContactXML checks it for "ERROR".
	 */
	private String strRestoreStatus			= null;
	ArrayList<Object> pageResult = null;
	private String selectedDriveName ="";

	private boolean isMyPhone = false;

	private TextView textEmpty = null;
    private ListVersionTask versionTask = null;
    private String strResultData="";
    /**
     * Argument "isbackedup": when true, the generic error branch still shows the Latest Backup row
     * instead of the raw error toast.
     */
    private Boolean isBackedup = false;
    private Activity oActivity = null;
	AdapterView.AdapterContextMenuInfo info = null;
	TelephonyManager mTelephonyMgr = null;
	String strDeviceID = "";
	String strDeviceName = "";

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host that does not implement VersionClickListenerCalendar fails here, and the
		// exception is rethrown with a readable message.
		try {
			versionClickListener = (VersionClickListenerCalendar) activity;
			oActivity = activity;
			context = activity.getApplicationContext();
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement On Verion Reload Listener");
		}
	}

	@Override
	public void onDetach() {
		// cancel(false) does not interrupt the request, but AsyncTask then skips onPostExecute, so
		// onTaskCompleted never runs against a detached fragment.
		if (versionTask != null)
			versionTask.cancel(false);
		super.onDetach();
	}

	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle bundle 	= getArguments();
		settings	= getActivity().getSharedPreferences("IBackupPrefFile", 0);
		getDialog().setCanceledOnTouchOutside(false);
		getDialog().setTitle("Versions");
		// Without arguments, the drive path and name stay empty and both flags stay false, so the
		// request asks for "/events.xml".
		if( bundle != null) {
			strSelectedDrivePath	= bundle.getString("drivepath");
			strHostID 				= bundle.getString("hostid");
			selectedDriveName	= bundle.getString("drivename");
			isMyPhone			= bundle.getBoolean("ismyphone", isMyPhone);
			isBackedup			= bundle.getBoolean("isbackedup", false);
		} 

		getActivity().getSharedPreferences("IBackupPrefFile", 0);
		if (acctType.equalsIgnoreCase("mac") || acctType.equalsIgnoreCase("evs")  ) // hostid is '0' when type is mac or evs
			strHostID = "0";
		View V = inflater.inflate(R.layout.contactversion, null);
		textEmpty		= (TextView)V.findViewById(R.id.empty);
		m_orders = new ArrayList<Object>();
		m_adapter = new OrderAdapter(getActivity(), R.layout.contactdata,   m_orders);

		lv = (ListView)V.findViewById(android.R.id.list);	
		lv.setAdapter(m_adapter);

		lv.setTextFilterEnabled(true);

		lv.setItemsCanFocus(true);
		lv.setFastScrollEnabled(true);

		pageResult				= new ArrayList<Object>();
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The item is the row list described above; displayContactScreen reads its version
				// and date.
				ArrayList<Object> pageResultTemp = (ArrayList<Object>) lv.getItemAtPosition(position);
				displayContactScreen(pageResultTemp);
			}
		});
		// A new task starts on every onCreateView. On API 14 and later it runs on the thread pool,
		// so it does not queue behind other AsyncTasks on the default serial executor. The empty
		// Uri array is passed because doInBackground ignores its arguments.
		versionTask = new ListVersionTask(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            versionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Uri[0]);

        } else {
            versionTask.execute(new Uri[0]);
        }

		return V;
	}

	private void displayContactScreen(ArrayList<Object> pageResultTemp) {
		// The host receives the date (index 1) first, then the drive path, then the version (index
		// 0) as the backup id, then the drive name. For the Latest Backup row the version is "0".
		versionClickListener.onVersionClickReload(pageResultTemp.get(1).toString(), strSelectedDrivePath,pageResultTemp.get(0).toString(),selectedDriveName);
		dismiss();
		
	}


    private void onTaskCompleted() {
        // The result is the string returned by getVersionForContact: "SUCCESS", an error message
        // from the server, an exception message, or "" for a blank body or an invalid server
        // address.
        strResultData = versionTask.getResult();
        // "NO FILE VERSIONS FOUND" is handled like success, so a device with a stored backup time
        // still gets its Latest Backup row.
        if (strResultData.equalsIgnoreCase("SUCCESS") ||strResultData.equalsIgnoreCase("NO FILE VERSIONS FOUND")) {
            if (m_orders != null && m_orders.size() > 0) {
                for (int ii=0; ii<m_orders.size(); ii++) {
                    m_adapter.add(m_orders.get(ii));
                }
            }

            // Sorting happens before the insert at index 0, so the Latest Backup row stays on top
            // whatever the version numbers are.
            m_adapter.desc_sort();

            if (isMyPhone) {
                ArrayList<String> pageObj=new ArrayList<String>();
                // The backup time comes from a different preference key for this phone than for
                // another device. An empty value adds no row.
                String backupTime			= getActivity().getSharedPreferences("IBackupPrefFile", 0).getString("backupTimeCalendar", "");
                if (!backupTime.equalsIgnoreCase("")) {
                    // Version "0" makes getView show "Latest Backup" instead of "Version n";
                    // getView never displays the size slot.
                    pageObj.add(0,"0");
                    pageObj.add(1,backupTime);
                    pageObj.add(2,"size");
                    m_adapter.add(0,pageObj);
                }
            }
            else {
                ArrayList<String> pageObj=new ArrayList<String>();
                String backupTime			= getActivity().getSharedPreferences("IBackupPrefFile", 0).getString("backupTimeCalendarForOtherDevice", "");
                if (!backupTime.equalsIgnoreCase("")) {
                    pageObj.add(0,"0");
                    pageObj.add(1,backupTime);
                    pageObj.add(2,"size");
                    m_adapter.add(0,pageObj);
                }
            }

            m_adapter.notifyDataSetChanged();
        }
        else {
            // For credential and cancelled-account replies, all stored data is wiped through
            // Utility.deleteAlldata and the user is asked to sign in again.
            if(strResultData.equalsIgnoreCase("invalid username or password") || strResultData.equalsIgnoreCase("INVALID PASSWORD") ) {
                Utility.deleteAlldata(getActivity());
                Toast.makeText(getActivity(), "Enter a valid username/email or password to access your account", Toast.LENGTH_SHORT).show();
            }
            else  if(strResultData.equalsIgnoreCase("you are trying to access a canceled account.")){
                Utility.deleteAlldata(getActivity());
                Toast.makeText(getActivity(),"Enter a valid username/email or password to access your account", Toast.LENGTH_SHORT).show();

            } else if(strResultData.indexOf("INVALID SERVER ADDRESS")!= -1)
            {
                // No toast is shown here; the server address is looked up again on a separate
                // thread.
                getServerThreadCall();

            }
            else if(strResultData.equalsIgnoreCase("AUTHENTICATION FAILED")) {

                Utility.deleteAlldata(context);
                Utility.showToast(context,context.getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));

            } else if(strResultData.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")){
                Utility.deleteAlldata(context);
                Utility.showToast(context,context.getResources().getString(R.string.account_not_yet_configured));
            } else if (strResultData.indexOf("Your account is temporarily unavailable") !=-1)
                Utility.showToast(context, context.getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
            else {
                // On any other error, a drive already marked as backed up still gets the "Latest
                // Backup" row. That row is read from the same key as in the success path, chosen by
                // isMyPhone. Otherwise the raw server text is shown as a toast.
                if(isBackedup){
                    ArrayList<String> pageObj=new ArrayList<String>();
                    String backupTime			= oActivity.getSharedPreferences("IBackupPrefFile", 0).getString(isMyPhone ? "backupTimeCalendar" : "backupTimeCalendarForOtherDevice", "");
                    if (!backupTime.equalsIgnoreCase("")) {
                        pageObj.add(0,"0");
                        pageObj.add(1,backupTime);
                        pageObj.add(2,"size");
                        m_adapter.add(0, pageObj);
                    }
                }
                else
                    Toast.makeText(getActivity(), strResultData, Toast.LENGTH_SHORT).show();
                m_adapter.notifyDataSetChanged();

            }
            // This is reached only on failure. On success, the label keeps the empty text that
            // onPostExecute set.
            if(m_adapter.getCount() > 0)
                textEmpty.setText("");
            else
                textEmpty.setText("No Versions");
        }

    }

	/**
	 * Download a file into the app's contact/other folder
	 */
	private String downloadContactXML(String fileName, String remotePath, String version, String pvtKey) {
		root = Environment.getExternalStorageDirectory();
		// Files go under <external storage>/Android/data/<package>/contact/other, and the folder
		// is created if it is missing.
		File dir = new File(root.getAbsolutePath() + "/Android/data/" + getActivity().getApplication().getPackageName() + "/contact/other");
		if (!dir.exists())
			dir.mkdirs();
		SharedPreferences prefs	= getActivity().getSharedPreferences("IBackupPrefFile", 0);
		strUsername = prefs.getString("username", strUsername);
		strPassword = prefs.getString("password", strPassword);
		String strResult = "";
		// An empty or null key falls back to the username. For an "evs" account type, the stored
		// encpassword, decrypted when it is non-empty, replaces either value.
		String strPvtKey = pvtKey;
		if (pvtKey == null || pvtKey.equals(""))
			strPvtKey = strUsername;
		if (acctType.equalsIgnoreCase("evs")) {
			strPvtKey = prefs.getString("encpassword", "");
			if (strPvtKey == null)
				strPvtKey = "";
			if (strPvtKey != null && !strPvtKey.equalsIgnoreCase(""))
				strPvtKey = Utility.getDecryptedPvtKey(getActivity().getApplicationContext(), strPvtKey);
		}
		String strURL = "https://" + prefs.getString("servername", "") + "/evs/downloadFile";
		FileOutputStream fos = null;
		InputStream in = null;
		try {
			in = OpenHttpConnectionForPrivateXMLDownload(strURL, strUsername, strPassword, fileName, remotePath, "1", strPvtKey);
			BufferedInputStream bis = new BufferedInputStream(in);
			// the server sends an error document instead of the file
			if (strRestoreStatus.equalsIgnoreCase("ERROR")) {
				ByteArrayOutputStream baostream = new ByteArrayOutputStream();
				int bytesRead;
				byte[] buffer = new byte[1024];
				while ((bytesRead = in.read(buffer)) >= 0) {
					baostream.write(buffer, 0, bytesRead);
				}
				String strBuf = new String(baostream.toByteArray(), "UTF-8");
				// A blank error body gives "Server not responding". Otherwise the parsed error
				// text is returned, apart from an invalid server address, which starts the lookup
				// thread and returns "".
				if (strBuf.trim().equals("")) {
					strResult = "Server not responding";
				} else {
					parser = new XMLParser(8, getActivity());
					parser.parseDocument(strBuf);
					strResponse = parser.getResponse();
					if (parser.getErrorMessage().equalsIgnoreCase("invalid username or password"))
						strResult = "Enter a valid username/email or password to access your account";
					else if (parser.getErrorMessage().indexOf("INVALID SERVER ADDRESS") != -1)
						getServerThreadCall();
					else
						strResult = parser.getErrorMessage();
				}
				return strResult;
			}
			try {
				// strDeleteFile keeps the full path of the last file written.
				strDeleteFile = dir + "/" + fileName;
				fos = new FileOutputStream(strDeleteFile);
			} catch (Exception e) {
			}
			int bytesRead;
			byte[] buffer = new byte[1024];
			while ((bytesRead = bis.read(buffer)) > 0) {
				fos.write(buffer, 0, bytesRead);
			}
			in.close();
			bis.close();
			fos.close();
			strResult = "SUCCESS";
		} catch (ClientProtocolException e) {
			strResult = "Protocol not working(401 Unauthorised.) ";
		} catch (MalformedURLException e) {
			strResult = "Invalid Url";
		} catch (ProtocolException e) {
			strResult = "Protocol not working(2000 Connection failed.) ";
		} catch (FileNotFoundException e) {
			strResult = "Unable to download the file";
		} catch (Exception e) {
			strResult = "Operation failed.Try again.";
		} finally {
			try {
				in.close();
				fos.close();
			} catch (Exception e) {
			}
		}
		return strResult;
	}

	/**
	 * Wraps the list passed at construction; both add methods change that list directly, and
	 * callers must call notifyDataSetChanged afterwards.
	 */
	private class OrderAdapter extends BaseAdapter {
		private ArrayList<Object> items;
		LayoutInflater vi;

		public OrderAdapter(Context context, int textViewResourceId,ArrayList<Object> items) {
			this.items = items;
			vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void add(Object object){

			items.add(object);
		}
		public void add(int index, Object object){
			items.add(index, object);
		}

		public void desc_sort(){
			Collections.sort(items,desc_compar);

		}
		/**
		 * Compares the version strings as plain text, so "10" sorts before "9".
		 */
		Comparator<Object> asc_compar = new Comparator<Object>() {
			public int compare(Object arg0, Object arg1) {
				ArrayList<Object> a = (ArrayList<Object>)arg0;
				ArrayList<Object> b = (ArrayList<Object>)arg1;

				return  a.get(0).toString().compareTo(b.get(0).toString());
			}
		};
		/**
		 * A longer version string sorts first, and strings of equal length sort in reverse text
		 * order. Example: "2", "10", "9" gives "10" (length 2) first, then "9" before "2", so
		 * digit strings without leading zeros end up in descending numeric order.
		 */
		Comparator<Object> desc_compar = new Comparator<Object>() {
			public int compare(Object arg0, Object arg1) {
				ArrayList<Object> a = (ArrayList<Object>)arg0;
				ArrayList<Object> b = (ArrayList<Object>)arg1;

				String comp1=a.get(0).toString();
				String comp2=b.get(0).toString();
				if (comp1.length() != comp2.length())
					return comp2.length() - comp1.length();
				return comp2.compareTo(comp1);
			}
		};

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		/**
		 * Every row returns id 0; the click listener works from the position instead.
		 */
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Reuses convertView when the list supplies one, and inflates the row layout only when it
		 * is null.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				v = vi.inflate(R.layout.contactversiondata, null);
			}
			ArrayList<Object> o = (ArrayList<Object>) getItem(position);			
			if (o != null && o.size()>0) {
				TextView versionvalue = (TextView) v.findViewById(R.id.id_version_value);
				TextView lastbackup = (TextView) v.findViewById(R.id.id_version_last_backup);
				String versionValue = o.get(0).toString();
				String lastbackupValue = o.get(1).toString();
				versionvalue.setText(versionValue.equalsIgnoreCase("0") ? "Latest Backup" : "Version " + versionValue);
				lastbackup.setText(lastbackupValue);
			}
			return v;
		}
	}
	
	/**
	 * Fetches the server address with the stored username and password on a new plain thread;
	 * nothing in this class waits for it or reads its result.
	 */
	private void getServerThreadCall() {
		Runnable r=new Runnable(){
			public void run() {
				SharedPreferences settings = getActivity().getSharedPreferences("IBackupPrefFile", 0);
				String UserEmailId = settings.getString("username", "");
				String password = settings.getString("password", "");	
				HttpUtils.getServerAddress(UserEmailId,password, VersionListingCalendarFragment.this.context);
				

		}};
		Thread th=new Thread(r);
		th.start();
	}
	


	/**
	 * Open Http Connection for contact xml download
	 * 
	 * @param urlString
	 *            :request to be hit
	 * @param userName
	 *            :value for parameter
	 * @param password
	 *            :value for parameter
	 * @param fname
	 *            :value for parameter
	 * @param remotepath
	 *            :value for parameter
	 * @param version
	 *            :not sent, the request always carries an empty version
	 * @param pvtKey
	 *            :value for parameter
	 * @return the response stream
	 * @throws IOException
	 */
	private InputStream OpenHttpConnectionForPrivateXMLDownload(String urlString, String userName, String password, String fname, String remotepath, String version, String pvtKey) throws IOException {	
		InputStream in = null;
		try {
			if(pvtKey == null)
				pvtKey = "";
			// The form body carries uid, pwd and p, the remote path joined to the file name with
			// "/", each URL-encoded. pvtkey is appended only when the key is non-empty.
			String params = "uid=" + URLEncoder.encode(userName, "UTF-8") +
					"&pwd=" + URLEncoder.encode(password, "UTF-8") +
					"&p=" + URLEncoder.encode(remotepath + "/" + fname, "UTF-8") + 
					"&version=" + URLEncoder.encode("", "UTF-8");
			if(!pvtKey.equals(""))
				params = params + "&pvtkey=" + URLEncoder.encode(pvtKey, "UTF-8");

			URL url = new URL(urlString);
			HttpsURLConnection httpConn = (HttpsURLConnection)url.openConnection(); 
			try {
				// The connection uses the socket factory built by Utility from the app's
				// certificate; any of the four setup failures leaves as an IOException.
				httpConn.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(getActivity().getApplicationContext()));
			}
			catch (CertificateException e) {
				throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
			httpConn.setRequestMethod("POST");
			// Gzip is requested, which is why the stream is wrapped in GZIPInputStream when the
			// reply's Content-Encoding says gzip.
			httpConn.setRequestProperty("Accept-Encoding", "gzip");
			httpConn.setUseCaches(false);
			httpConn.setDoInput(true);
			httpConn.setDoOutput(true); 
			DataOutputStream dos = new DataOutputStream(httpConn.getOutputStream());
			dos.writeBytes(params);
			dos.flush();
			dos.close();

			// Reading the header makes the connection send the request and wait for the reply, so
			// it must come after the body is written.
			strRestoreStatus = httpConn.getHeaderField("RESTORE_STATUS");
			if(strRestoreStatus == null)
				strRestoreStatus = "";
			in = httpConn.getInputStream();

			String encoding = httpConn.getContentEncoding();
			if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
				in = new GZIPInputStream(in);
			}
		} catch (ClientProtocolException e1) {
			throw new ClientProtocolException(e1.getMessage());
		} catch (IOException io) {
			throw new IOException("No Internet Connection");
		}
		return in;
	}

	
	
	


	/**
	 * Get versions for the given remote path
	 */
	private String getVersionForContact(String remotepath) {

		InputStream in = null;

		// Runs on the task's background thread, reading credentials and the encrypted key from
		// preferences through the application context.
		settings	= context.getSharedPreferences("IBackupPrefFile", 0);
		strUsername = settings.getString("username", strUsername);
		strPassword = settings.getString("password", strPassword); 
		String strPvtKey = settings.getString("encpassword", "");
		if (strPvtKey!= null && !strPvtKey.equalsIgnoreCase(""))
			strPvtKey = Utility.getDecryptedPvtKey(context, strPvtKey);
		// The key is decrypted only when encpassword is non-empty; otherwise no pvtkey parameter
		// is sent.
		String strURL =	"https://" + settings.getString("servername", "") + "/sc/evs/getVersions";
		ByteArrayOutputStream baostream		= null;
		try {
			
			in = OpenHttpConnectionForCalendarVersion(strURL, strUsername, strPassword, remotepath, strPvtKey);
			baostream					=	new ByteArrayOutputStream();
			int bytesRead;
			byte[] buffer				=	new byte[1024];
			while ((bytesRead = in.read(buffer)) >= 0) {
				baostream.write(buffer, 0, bytesRead);

			}
			String strBuf = new String(baostream.toByteArray(), "UTF-8");

			// A blank body returns "", which onTaskCompleted treats as a generic error.
			if (strBuf.trim().equals("")) {
				return "";
			}
			parser						=	new XMLParser(8,getActivity());
			parser.parseDocument(strBuf);
			strResponse					=	parser.getResponse();
			// This comparison is case-sensitive, unlike most checks in onTaskCompleted.
			if (strResponse.equals("SUCCESS")) {

				listTotalData			= parser.getTotalList() ;
				m_orders =new ArrayList<Object>();

				String strVersion		="", strlmd="", strSize ="";

				// the first entry holds the common path and file count, the rest are versions
				for(int temp=0; temp < listTotalData.size(); temp++)
				{
					tempTableData = new Hashtable<String, String>();

					tempTableData	= listTotalData.get(temp);
					if (temp==0) {
						strCommonPath 	= tempTableData.get("path");
						strTotalFiles 	= tempTableData.get("fcount");
					} else {

						tpm_orders=new ArrayList<String>();
						strlmd = tempTableData.get("lmd");
						strVersion = tempTableData.get("ver");
						strSize = tempTableData.get("size");

					}
					// Each version is inserted at index 0, which reverses the server's order:
					// entries [summary, v1, v2, v3] give m_orders [v3, v2, v1]. desc_sort later
					// sets the final order.
					if(temp >0){
						tpm_orders.add(0,strVersion);
						tpm_orders.add(1, strlmd);
						tpm_orders.add(2, strSize);
						m_orders.add(0,tpm_orders);
					}
				}

				return "SUCCESS";

			} else if(strResponse.indexOf("INVALID SERVER ADDRESS")!= -1){

				getServerThreadCall();
				return "";
			} 
			 else if (strResponse.equalsIgnoreCase("FAIL")) 
			{
				if (parser.getErrorMessage().equalsIgnoreCase("invalid username or password"))
					return parser.getErrorMessage();
				else
					return parser.getErrorMessage();

			} else {
				return parser.getErrorMessage();
			}

		}catch (ClientProtocolException e) {
			return "Protocol not working(401 Unauthorised.) ";
		}  catch (IOException e) {
			return "No Internet Connection";
		}catch(Exception e){
			return "Operation failed.Try again.";
		}
		finally {
			try {
				in.close();
				baostream.close();

			} catch (Exception e) {
			}
		}
	}
	/**
	 * Builds the same POST as the download request, but sends only uid, pwd, p and an optional
	 * pvtkey, and does not read the RESTORE_STATUS header.
	 */
	private InputStream OpenHttpConnectionForCalendarVersion(String urlString, String uid, String pwd, String remotepath, String pvtKey) throws IOException {	
		InputStream in = null;
		try {
			if(pvtKey == null)
				pvtKey = "";
				String params = "uid=" +	URLEncoder.encode(uid, "UTF-8") +
						"&pwd=" + URLEncoder.encode(pwd, "UTF-8") + "&p=" +URLEncoder.encode(remotepath, "UTF-8"); 
			if(!pvtKey.equals(""))
				params = params + "&pvtkey=" + URLEncoder.encode(pvtKey, "UTF-8");
				URL url = new URL(urlString);
				HttpsURLConnection httpConn = (HttpsURLConnection)url.openConnection(); 
				try {
					httpConn.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(getActivity().getApplicationContext()));
				}   catch (CertificateException e) {
					throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
				} catch (NoSuchAlgorithmException e) {
					throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
				} catch (KeyStoreException e) {
					throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
				} catch (KeyManagementException e) {
					throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
				}
				httpConn.setRequestMethod("POST");
				httpConn.setRequestProperty("Accept-Encoding", "gzip");
				httpConn.setUseCaches(false);
				httpConn.setDoInput(true);
				httpConn.setDoOutput(true); 
				DataOutputStream dos = new DataOutputStream(httpConn.getOutputStream());
				dos.writeBytes(params);
				dos.flush();
				dos.close();
				in = httpConn.getInputStream();
				String encoding = httpConn.getContentEncoding();
				if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
					in = new GZIPInputStream(in);
				}
		} catch (ClientProtocolException e1) {
			throw new ClientProtocolException(e1.getMessage());
		} catch (IOException io) {
			throw new IOException("No Internet Connection");
		}
		return in;
	}


    /**
     * Keeps a reference to the fragment so that a completed result can be delivered, now or later
     * through setActivity.
     */
    private class ListVersionTask extends AsyncTask<Uri, Void, Void> {
        private String strResult="";
        private boolean completed;
        private VersionListingCalendarFragment activity;

        private ListVersionTask(VersionListingCalendarFragment activity) {
            this.activity = activity;
        }

        public String getResult() {
            return strResult;
        }
        @Override
        protected void onPreExecute() {
            // "Loading..." appears only while the adapter has no rows.
            if(m_adapter.isEmpty())
                textEmpty.setText("Loading...");
        }

        @Override
        protected Void doInBackground(Uri... uri) {

            // For a drive path such as "/Calendar", the request asks for "/Calendar/events.xml".
            strResult = getVersionForContact(strSelectedDrivePath + "/"+"events.xml"); //file name static here
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The label is cleared before onTaskCompleted, which sets "No Versions" again only on
            // failure with no rows.
            textEmpty.setText("");
            completed = true;
            notifyActivityTaskCompleted();
        }

        /**
         * When the task has already finished, a newly attached fragment receives the result at
         * once; otherwise onPostExecute delivers it.
         */
        private void setActivity(VersionListingCalendarFragment activity) {
            this.activity = activity;
            if (completed) {
                notifyActivityTaskCompleted();
            }
        }

        private void notifyActivityTaskCompleted() {
            if (null != activity) {
                activity.onTaskCompleted();
            }
        }
    }

	/*
	 * Implemented by the host activity to reload the selected version
	 */
	interface  VersionClickListenerCalendar{
		/**
		 * displayContactScreen fills these with the row's date, the selected drive path, the row's
		 * version and the drive name, in that order.
		 */
		public void onVersionClickReload(String pathLastModifiedDate, String strCommonPath, String backupId, String contentName);
	}
}
