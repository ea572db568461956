/*
 * Shows a dialog fragment that lists the saved versions of a device's call log backup and returns
 * the chosen one to the host activity. onCreateView builds the list, adds a header with a cancel
 * icon and starts VersionLoadTask. The task's background step, fetchVersionList, sends the account
 * credentials and file path to the server's getVersions endpoint through openVersionsStream and
 * parses the XML reply into versionItems. When the task ends, showVersions either reports the
 * error result or copies the rows into VersionAdapter, sorts them newest first and may put a
 * Latest Backup row on top. Tapping a row calls VersionReloadListener.onVersionReload and closes
 * the dialog.
 */
package com.dordero.android.ibackup.activity.calllogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dordero.android.ibackup.activity.BaseFragment;
import com.dordero.android.ibackup.activity.R;

import app.backup.AccountLoginHelper;
import app.backup.Utility;
import app.backup.AppPreferences;
import app.backup.XmlResponseHandler;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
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

/**
 * The host activity must implement VersionReloadListener. The drivepath, hostid, drivename,
 * ismyphone and isbackedup arguments are read from the fragment's Bundle in onCreateView.
 */
public class CallLogVersionsDialog extends BaseFragment {
	
	Context context;
	/**
	 * Set in onAttach from the host activity; onVersionSelected hands it the chosen row.
	 */
	private VersionReloadListener reloadListener=null;
	private File file=null;

	private String ownerDeviceName = "";
	/**
	 * Starts as the list that versionAdapter wraps. A successful fetch replaces it with a fresh
	 * list, so the adapter sees those rows only after showVersions copies them over. Each row is
	 * an ArrayList holding version, last-modified date and size, in that order.
	 */
	private ArrayList<Object> versionItems = null;
	private ArrayList<String> versionItem = null;
	
	private VersionAdapter versionAdapter;
	private String password="";
	private String username="";
	
	private XmlResponseHandler responseParser=null;
	
	private SharedPreferences preferences=null;
	private String drivePath="";
	String hostId="";
	private String serverResponse="";
	/**
	 * backupPath and fileCount are taken from the first entry of a successful reply, which carries
	 * path and fcount instead of a version.
	 */
	String backupPath="";
	String fileCount="0";
	
	private ArrayList<Hashtable<String,String>> versionEntries=null;
	private Hashtable<String,String> versionEntry=null;
	
	private ListView listView=null;
	private String deviceType="";
	
	View contentView=null;
	private String pendingKey=null;
	ArrayList<Object> selectedItems=null;
	
	private String driveName="";
	/**
	 * isMyPhone and isBackedUp decide which stored backup time, if any, becomes the extra Latest
	 * Backup row in showVersions.
	 */
	private boolean isMyPhone=false;
	
	private TextView emptyView=null;
	private VersionLoadTask loadTask=null;
	private String loadResult="";
	
	private androidx.fragment.app.FragmentActivity fragment=null;
	Activity activity = null;
	AdapterView.AdapterContextMenuInfo contextMenuInfo=null;
	TelephonyManager telephonyManager = null;
	String deviceLabel = "";
	String deviceVersion = "";

	private Boolean isBackedUp=false;
	private String deviceNote="";
/*********************************************************************
 * Function :onAttach(Activity activity)
 * Description :To set the reference to reload listener in activity
 *********************************************************************/
	@SuppressLint("NewApi") @Override
	public void onAttach(final Activity activity) {
	    super.onAttach(activity);
	    try {
	    	// The cast checks that the host implements VersionReloadListener; if it fails, a new
	    	// exception is thrown whose message names the activity.
	    	reloadListener = (VersionReloadListener) activity;
			this.activity = activity;
			// startCredentialSync later passes this application context from its worker thread.
			context = activity.getApplicationContext();
	    } catch (final ClassCastException e) {
	        throw new ClassCastException(activity.toString()
	                         + " must implement On Verion Reload Listener");
	    }
	}
	/********************************************************************
	 * Function :onCreateView(LayoutInflater inflater, ViewGroup container,
	 * Bundle savedInstanceState)
	 * Description :This method inflates the view with list of versions available 
	 * for the selected call log file of mobile device.
	 *********************************************************************/
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		
		final Bundle args = getArguments();
		preferences=AppPreferences.getPreferences();
		fragment=requireActivity();
		final ViewGroup head;
		
		requireDialog().setCanceledOnTouchOutside(false);
		requireDialog().setTitle("Versions");
		
		if (args != null) {
			drivePath = args.getString("drivepath");
            hostId = args.getString("hostid");
            driveName =  args.getString("drivename");
            // A missing boolean argument keeps the field's current value, which starts as false.
            isMyPhone=args.getBoolean("ismyphone", isMyPhone);
            isBackedUp= args.getBoolean("isbackedup", isBackedUp);


        }
		if(deviceType.equalsIgnoreCase("mac")
				|| deviceType.equalsIgnoreCase("evs")){
			hostId="0";
		}
		
		final View rootView = inflater.inflate(R.layout.contactversion, null);
		
		emptyView=(TextView)rootView.findViewById(R.id.empty);
		
		//Initialize list of versions
		versionItems=new ArrayList<Object>();
		// The adapter keeps this same list object, not a copy, so addItem and insertItem change
		// what the list shows.
		versionAdapter = new VersionAdapter(requireActivity().
				getApplicationContext(),R.layout.calllogdata,versionItems);
		
		listView = (ListView) rootView.findViewById(android.R.id.list);
		
		// The header is added before setAdapter, which older platform versions require. It takes
		// list position 0, so every data row is shifted down by one.
		head = (ViewGroup) getLayoutInflater().inflate(R.layout.versiondialog_header, listView, false);
		listView.addHeaderView(head);
		
		/************************************************************************
         * Creates an instance of OnClickListener to handle click action on
         * cancel button
         * 
         ***********************************************************************/
	    try {
	    	ImageView cancelButton = (ImageView) head.findViewById(R.id.id_cancel_icon);
	    	cancelButton.setOnClickListener(new View.OnClickListener() {
	        	
	        	public void onClick(final View v) {
	        		if (requireDialog() != null) {
	                	requireDialog().dismiss();
	            	}
	        	}
	    	});
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
		/*** End of cancel button click event ***/
		
		listView.setAdapter(versionAdapter);
		listView.setTextFilterEnabled(true);
		listView.setItemsCanFocus(true);
		listView.setFastScrollEnabled(true);
		selectedItems=new ArrayList<Object>();
			
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(final AdapterView<?> arg0,
						final View arg1, final int arg2, final long arg3) {
					// getItemAtPosition accounts for the header offset. A tap on the header
					// returns null, which onVersionSelected treats as a plain dismiss.
					onVersionSelected((ArrayList<Object>)listView.getItemAtPosition(arg2));
				}
			});
		
		// Each call to onCreateView starts a new fetch; the task calls showVersions when it
		// finishes.
		loadTask=new VersionLoadTask(this);
		loadTask.execute();
		return rootView;
	}
	/*********************************************************************
	 * Function :onVersionSelected
	 * Description :It notified the user with selected version and reload the 
	 * data based on selected version
	 *********************************************************************/
	private void onVersionSelected(final ArrayList<Object> items)
	{
		
		if(items!=null){
			// Passes the row's date (index 1) as the first argument and its version (index 0) as
			// the third. The Latest Backup row passes version "0".
			reloadListener.onVersionReload(items.get(1)
					.toString(), drivePath,items.get(0).toString(),driveName);
		}
		dismiss();
		
	}
	/*********************************************************************
	 * Function :startCredentialSync()
	 * Description :Method to update the server/account details if there
	 * is a change in domain details.
	 *********************************************************************/
	private void startCredentialSync(){
		
		// Runs on its own thread so the call does not block the caller, which can be the UI thread
		// in showVersions. Nothing waits for it or reads a result.
		Runnable runnable=new Runnable() {
			@Override
			public void run() {
				SharedPreferences prefs=AppPreferences.getPreferences();
				String acountName=prefs.getString("username","");
				String accountPassword=prefs.getString("password","");
				AccountLoginHelper.fetchServerAddress(acountName, accountPassword,context);
			}
		};
		
		Thread updateThread=new Thread(runnable);
		updateThread.start();
	}
	/*********************************************************************
	 * Function :fetchVersionList(String eachKey)
	 * Description :Method to fetch the list of versions available for 
	 * the call log file(eachkey) 
	 *********************************************************************/
	private String fetchVersionList(final String eachKey)
	{
		// Runs on the task's worker thread and returns the outcome as a string. That string is
		// "SUCCESS", the server's error message, one of several fixed failure texts, or empty for
		// a blank reply or an invalid-server-address reply. Parsed rows are left in versionItems
		// instead of being returned.
		String selPassword = "";
		String selEncPassword = "";
		String selServer = "";
		String selUrl = "";
		String selUser="";
		String result="";
		
		preferences = AppPreferences.getPreferences();
		username = preferences.getString("username", username);
		password = preferences.getString("password", password);
		selEncPassword=preferences.getString("encpassword", "");
		// The stored encrypted password is decrypted only when one is present; otherwise no pvtkey
		// parameter is sent.
		if(selEncPassword!=null&&!selEncPassword.equalsIgnoreCase("")){
			selEncPassword=Utility.decryptPassword(requireActivity().
					getApplicationContext(),selEncPassword);
		}
		
		InputStream in = null;
		ByteArrayOutputStream fileStream=null;
		
		selPassword = password;
		selServer = preferences.getString("servername", selServer);		
		selUrl = "https://" + selServer + "/sc/evs/getVersions";
		selUser = username;
		
		try {
			in = openVersionsStream(selUrl, selUser, selPassword,eachKey,selEncPassword);
			fileStream=new ByteArrayOutputStream();
			
			byte[] buffer = new byte[1024];

			int bufferLength = 0;

			// read returns -1 at the end of the stream, which ends the copy into memory.
			while ((bufferLength = in.read(buffer)) >= 0 ) {
				fileStream.write(buffer, 0, bufferLength);

			}

			final byte[] data = fileStream.toByteArray();

			String xmlString = new String(data, "UTF-8");
			
			// A blank body returns the empty result, which showVersions reports as no response;
			// the finally block still runs.
			if (xmlString.trim().equals("")) {
				return result;
			}

			
			responseParser = new XmlResponseHandler(8,requireActivity().
					getApplicationContext());
			// parse the string and get the response that determine
			// success/failure
			// get server response
			responseParser.parseString(xmlString);
			serverResponse = responseParser.getResult();

			if (serverResponse.equals("SUCCESS")) {

				// get the list of entries for date
				versionEntries = responseParser.getItems();
				String lmd="";
				String ver="";
				String size="";
				versionItems=new ArrayList<Object>();

				for (int i = 0; i < versionEntries.size(); i++) {

					versionEntry = new Hashtable<String, String>();

					versionEntry = versionEntries
							.get(i);
					// Entry 0 is a summary holding path and fcount, and every later entry is one
					// version. Each version row is inserted at index 0, which reverses the
					// server's order: entries [summary, A, B, C] give versionItems [C, B, A].
					// showVersions sorts them again in any case.
					if(i==0){
						backupPath=versionEntry.get("path");
						fileCount=versionEntry.get("fcount");
					}else{
						versionItem=new ArrayList<String>();
						lmd=versionEntry.get("lmd");
						ver=versionEntry.get("ver");
						size=versionEntry.get("size");
					}

					if(i>0){
						versionItem.add(0,ver);
						versionItem.add(1,lmd);
						versionItem.add(2,size);
						versionItems.add(0,versionItem);
					}
				}	// of for loop
				result=serverResponse;
				
				

			} else if (serverResponse.indexOf("INVALID SERVER ADDRESS")!=-1) {
				// Starts a background refresh of the server details. result stays empty, so this
				// fetch produces no list.
				startCredentialSync();				
				
			} else if (serverResponse
					.equalsIgnoreCase("FAIL")) {
				// Both branches return the server's error message, which showVersions matches
				// against known account errors.
				if (responseParser.getErrorMessage()
						.equalsIgnoreCase("invalid username or password")) {

					result=responseParser.getErrorMessage();

				} else {
					// some other failure happened; return their
					// message
					result=responseParser.getErrorMessage();
				}
			} else if (serverResponse
					.equalsIgnoreCase("")) {
				 result="Server not responding";
			} else {

				result=responseParser.getErrorMessage();
			}
		} catch (ClientProtocolException ex) {
			
			// ClientProtocolException extends IOException, so it must be caught before the
			// IOException clause to get its own message.
			result="Protocol not working(401 Unauthorised.) ";
			
		} catch (NullPointerException nex) {
			
			// keep the result set so far
			
		} catch (IOException ioex) {
			
			String certMessage=fragment.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
			// openVersionsStream turns certificate and key-store failures into an IOException
			// carrying this exact resource string. Matching the message separates those cases from
			// other I/O errors, which are all reported as no connection.
			result=certMessage.equals(ioex.getMessage()) ? certMessage : "No Internet Connection";
			
		} catch (Exception ex) {
			
			// showVersions recognises this exact text and shows no toast for it.
			result="Operation failed.Try again.";
			
		}
			finally {
			// Errors while closing are ignored, including when a stream was never opened.
			try {
				in.close();
				fileStream.close();
			} catch (Exception ex) {
			}

		}
		return result;
	}
	/*********************************************************************
	 * Function :openVersionsStream(final String posturl, final String userName,
			final String password, final String outputfile,final String encPassword)
	 * Description :connects with postUrl and open/fetch the xml data containing the list of 
	 * versions available for selected file from the specific URL
	 *********************************************************************/
	private InputStream openVersionsStream(final String posturl,
			final String userName, final String password,
			final String outputfile,final  String encPassword) throws IOException {
		String selUserName = "";
		String selPassword = "";
		String selUrl = "";
		
		selUserName = userName;
		selPassword = password;
		selUrl = posturl;
		java.net.HttpURLConnection con = null;
		InputStream is = null;
		try {
			
			String pvtKey=encPassword;
			
			// A null key is treated as empty, so the optional parameter is left out.
			if(pvtKey==null)
				pvtKey="";
		
			// Builds a form-encoded body with uid, pwd and p (the file path), plus pvtkey when
			// present. URL encoding keeps every character ASCII, which matters because writeBytes
			// writes only the low byte of each char.
			String payload = "uid=" + URLEncoder.encode(selUserName,"UTF-8") + "&pwd="
					+ URLEncoder.encode(selPassword,"UTF-8");
			payload += "&p=" + URLEncoder.encode(outputfile,"UTF-8");
			
			if(!pvtKey.equals("")){
				payload+="&pvtkey=" + URLEncoder.encode(pvtKey, "UTF-8");
			}
			
			URL url = new URL(selUrl);
			 // The cast assumes an https URL, which fetchVersionList always builds.
			 con = (HttpsURLConnection) url.openConnection();

			//added the client certificate
			try {
				((HttpsURLConnection)con).setSSLSocketFactory(Utility.createPingSocketFactory(requireActivity().
						getApplicationContext()));
			} catch (CertificateException |NoSuchAlgorithmException|KeyStoreException|KeyManagementException e) {
				// The message is the same resource string that fetchVersionList compares against
				// to report a certificate problem.
				throw new IOException(requireActivity().

						getApplicationContext().
						getResources().getString(R.string.client_certificate_exception));
			}

			con.setRequestMethod("POST");
			// Setting Accept-Encoding by hand turns off the connection's built-in gzip
			// decompression, so the check below unwraps a gzip body itself.
			con.setRequestProperty("Accept-Encoding", "gzip");
			con.setUseCaches(false);
			con.setDoInput(true);
			con.setDoOutput(true);

			// Send post request
			DataOutputStream dataOutStream = new DataOutputStream(
					con.getOutputStream());

			dataOutStream.writeBytes(payload);

			dataOutStream.flush();
			dataOutStream.close();

			is = con.getInputStream();
			// The caller owns the returned stream; fetchVersionList reads it fully and closes it.
			String contentEncoding=con.getContentEncoding();
			
			if(contentEncoding!=null){
				if(contentEncoding.equalsIgnoreCase("gzip")){
					is=new GZIPInputStream(is);
				}
			}
			
		} catch (ClientProtocolException ex) {
			throw new ClientProtocolException(ex.getMessage());
		}catch (IOException ex) {
			throw ex;
		}
		return is;

	}	
	/**
	 * ListView adapter that provides the row used to represent a version
	 * in the list
	 */
	private class VersionAdapter extends BaseAdapter {

		/**
		 * This is the same list object passed in, so rows added through insertItem or addItem
		 * appear after notifyDataSetChanged.
		 */
		private ArrayList<Object> items;
		LayoutInflater inflater;
		
		public VersionAdapter(final Context context, int resourceId,
				final ArrayList<Object> items) {
			
			super();
			this.items = items;
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		public void insertItem(int position,final Object item){
			this.items.add(position, item);
		}
		public void addItem(final Object item) {
			this.items.add(item);
		}
		public void sortItems(){
			Collections.sort(this.items, byVersionComparator);
		}
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(final int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(final int position) {
			// Every row reports id 0; the click listener works by position, not by id.
			return 0;
		}

		Comparator<Object> byNameComparator = new Comparator<Object>() {
			public int compare(final Object o1, final Object o2) {
				final ArrayList<Object> c1 = (ArrayList<Object>) o1;
				final ArrayList<Object> c2 = (ArrayList<Object>) o2;
				return c1.get(0).toString()
						.compareTo(c2.get(0).toString());
			}
		};

		/**
		 * Orders rows by the version string at index 0, newest first. Longer strings sort first,
		 * so "10" comes before "9"; strings of equal length compare by text in reverse, so "12"
		 * comes before "11". This matches numeric order only for digit strings without leading
		 * zeros.
		 */
		Comparator<Object> byVersionComparator = new Comparator<Object>() {
			public int compare(final Object o1, final Object o2) {
				final ArrayList<Object> c1 = (ArrayList<Object>) o1;
				final ArrayList<Object> c2 = (ArrayList<Object>) o2;
				String version1="";
				String version2="";
				version1=c1.get(0).toString();
				version2=c2.get(0).toString();
				// Newest first: a longer number is the larger one.
				if(version1.length()!=version2.length())
					return version2.length()-version1.length();
				return version2.compareTo(version1);
				
			}
		};

		@Override
		public View getView(final int position, View convertView,
				final ViewGroup parent) {

			// reuse the recycled row layout when there is one
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.contactversiondata,
						null);
				
			}
			TextView fileTxt = null;
			TextView versionTxt=null;
			ArrayList<Object> item=(ArrayList<Object>)getItem(position);
			
			if(item!=null && item.size()>0){
				
				versionTxt=(TextView)convertView.findViewById(R.id.id_version_value);
				fileTxt=(TextView)convertView.findViewById(R.id.id_version_last_backup);
				
				String version=item.get(0).toString();
				String lmd=item.get(1).toString();
				
				// Version "0" marks the extra row added by showVersions and is labelled Latest
				// Backup. Other versions show as "Version N" next to the date from index 1. The
				// size at index 2 is not displayed.
				if(version.equalsIgnoreCase("0")){
					version="Latest Backup";
				}else{
					version="Version "+version;
				}
				versionTxt.setText(version);
				fileTxt.setText(lmd);
				}
			return convertView;
		}

	}
	
	/*********************************************************************
	 * Function :showVersions()
	 * Description :Method used to handle different scenarios after fetching the list
	 * of versions from the stream/ error occurence while fetching list of versions.
	 *********************************************************************/
	private void showVersions(){
		
		// The task can finish after the fragment has been detached; returning here keeps
		// requireActivity below from throwing.
		if(!isAdded()){
			
			return;
		}
		loadResult=loadTask.getResult();
		
		// NO FILE VERSIONS FOUND follows the success path, so the list holds at most the Latest
		// Backup row.
		if(!loadResult.equalsIgnoreCase("SUCCESS") && !loadResult.equalsIgnoreCase("NO FILE VERSIONS FOUND")){
			
			if(loadResult.equalsIgnoreCase("invalid username or password")){
				
				// For these account errors, Utility.clearAllAndRestart is called before the toast
				// asks the user to sign in again.
				Utility.clearAllAndRestart(getActivity());
				Toast.makeText(requireActivity(),"Enter a valid username/email or "
						+ "password to access your account", 
						Toast.LENGTH_SHORT).show();
			
			}else if(loadResult.equalsIgnoreCase("INVALID PASSWORD")){
				
				Utility.clearAllAndRestart(getActivity());
				Toast.makeText(requireActivity(),"Enter a valid username/email or "
						+ "password to access your account", 
						Toast.LENGTH_SHORT).show();
				
			}else if (loadResult
					.equalsIgnoreCase("you are trying to access a canceled account.")){
				Utility.clearAllAndRestart(getActivity());
				Toast.makeText(requireActivity(),"Enter a valid username/email or "
						+ "password to access your account", 
						Toast.LENGTH_SHORT).show();
				
			}
			else if(loadResult.indexOf("INVALID SERVER ADDRESS")!=-1){
				startCredentialSync();
				
			}
			else if(loadResult.equalsIgnoreCase("AUTHENTICATION FAILED")){
				Utility.clearAllAndRestart(requireActivity().getApplicationContext());
				Utility.showShortToast(requireActivity().getApplicationContext(),requireActivity().getResources().
						getString(R.string.MSG_AUTHEHTICATION_FAILED));
				
			}else if(loadResult.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")){
				
				Utility.clearAllAndRestart(requireActivity().getApplicationContext());
				Utility.showShortToast(requireActivity().getApplicationContext(),requireActivity().getResources()
						.getString(R.string.account_not_yet_configured));
				
			}else if(loadResult.indexOf("Your account is temporarily unavailable")!=-1){
				
				
				Utility.showShortToast(requireActivity().
						getApplicationContext(),requireActivity().getResources().
						getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
				
			}else if(loadResult.equalsIgnoreCase("")){
				
				Utility.showShortToast(requireActivity().getApplicationContext(),
						requireActivity().getResources().getString(R.string.ERROR_NO_RESPONSE));
				
			}else{
				
				// Any other result is shown as a toast, except the generic failure text set by
				// fetchVersionList.
				if(fragment.getApplicationContext()!=null&&
						loadResult!=null&&!loadResult.equals("Operation failed.Try again.")){
					Toast.makeText(fragment.getApplicationContext(),
							loadResult, Toast.LENGTH_SHORT).show();
				}
				
			}
			// Only the error path sets this text; onPostExecute has already cleared the Loading
			// text.
			emptyView.setText(versionAdapter.getCount()>0?"":"No Versions");
			
		}else{
			
			// Rows parsed on the worker thread are copied into the adapter's own list here.
			// AsyncTask makes writes from doInBackground visible by the time onPostExecute runs.
			if(versionItems!=null&&versionItems.size()>0){
			  for(int i=0;i<versionItems.size();i++)
				 versionAdapter.addItem(versionItems.get(i));
			
			}

			versionAdapter.sortItems();

			// The extra row is inserted after sorting so it stays at the top. At most one of the
			// two branches runs, since they need opposite values of isMyPhone. No row is added
			// when the stored backup time is empty.
			if(isMyPhone&&isBackedUp){

				ArrayList<Object> item =new ArrayList<Object>();
				String backupTime=AppPreferences.getPreferences().getString("backupTimeCalllog","");
				if(!backupTime.equalsIgnoreCase("")){
					item.add(0,"0");
					item.add(1,backupTime);
					item.add(2,"size");
					versionAdapter.insertItem(0,item);
				}
			}
			if(!isMyPhone){
				ArrayList<Object> item =new ArrayList<Object>();
				String backupTime=AppPreferences.getPreferences().getString("backupTimeCalllogForOtherDevice","");
				if(!backupTime.equalsIgnoreCase("")){
					item.add(0,"0");
					item.add(1,backupTime);
					item.add(2,"size");
					versionAdapter.insertItem(0,item);
				}
			}
			// Needed because rows were added directly to the backing list.
			versionAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * The background task that fetches the versions on a non-UI thread and
	 * shows a loading text meanwhile
	 */
	private class VersionLoadTask extends AsyncTask<Uri, Void, Void> {
		
		private  boolean loaded;
		private String result="";
		private CallLogVersionsDialog owner;
		
		private VersionLoadTask(CallLogVersionsDialog owner) {
			this.owner=owner;
		}
		private void notifyOwner() {
			if (null != owner) {
				owner.showVersions();
			}
		}
		
		@Override
		protected Void doInBackground(Uri... params){
			
			// Runs off the UI thread; the outcome is stored in result, and showVersions reads it
			// through getResult.
			result=fetchVersionList(drivePath+"/calllogs.xml");
			
			return null;
		}
		public String getResult() {
			return result;
		}
		/**
		 * Runs on the UI thread after doInBackground. It clears the Loading text before
		 * showVersions may replace it with No Versions.
		 */
		protected void onPostExecute(final Void result) {
			emptyView.setText("");
			loaded = true;
			notifyOwner();
		}

		protected void onPreExecute() {
			// The Loading text is shown only while the list is still empty.
			if (versionAdapter.isEmpty()) {
				emptyView.setText("Loading...");
			}
		}

	}
	/**
	 * The host activity implements this interface, and onAttach enforces it. onVersionSelected
	 * fills backupDate with the row's date and fileCount with its version number.
	 */
	interface VersionReloadListener {
		
		
		void onVersionReload(String backupDate,String drivePath,String fileCount,String driveName);
		
	}

	

}
