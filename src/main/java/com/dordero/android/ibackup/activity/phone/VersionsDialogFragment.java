/*
 * Shows a dialog listing the stored versions of a drive's contacts.xml and passes the version the
 * user picks to the host activity. onCreateView reads the arguments, builds the list and starts
 * LoadVersionsTask on the thread pool. In the background it calls fetchVersions, which posts the
 * stored credentials through openPostStream, parses the XML reply and fills versionList.
 * onPostExecute then calls updateView on the main thread. updateView either copies the rows into
 * the adapter, sorts them and may prepend a "Latest Backup" row, or acts on the error string.
 * Tapping a row dismisses the dialog and calls the host activity, which must implement
 * OnVersionSelectedListener.
 */
package com.dordero.android.ibackup.activity.phone;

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

import androidx.fragment.app.FragmentActivity;

import app.backup.AccountLoginHelper;
import app.backup.Utility;
import app.backup.AppPreferences;
import app.backup.XmlResponseHandler;

import com.dordero.android.ibackup.activity.BaseFragment;
import com.dordero.android.ibackup.activity.R;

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

public class VersionsDialogFragment extends BaseFragment{
	private File file = null;
	private String path = "";
	private  ArrayList<Object> versionList  = null;
	 private ArrayList<String> currentRow = null;
	private String password = "";
	private String username = "";
	private XmlResponseHandler responseParser = null;
	private VersionAdapter adapter;  
	private SharedPreferences preferences = null;
	private String drivePath = "";
	String hostId = "";
	private String status ="";
	String backupPath = "";
	String fileCount = "0";
	private  ArrayList<Hashtable<String,String>> versionEntries = null;
	private  Hashtable<String,String> entry = null;
	private ListView listView = null;
	Context appContext;
	private String serverType ="";
	View rootView = null;
	private String message = null;
	 ArrayList<Object>clickedItems = null;
	private String driveName ="";
	private boolean isMyPhone = false;
	private TextView emptyView = null;
	private LoadVersionsTask loadTask = null;
	private String result = "";
	private FragmentActivity hostActivity = null;
	AdapterView.AdapterContextMenuInfo menuInfo = null;
	TelephonyManager telephonyManager = null;
	  String lastError = "";
	  String lastStatus = "";
	  private Boolean isBackedUp = false;
	/**
	 * Builds a form-encoded POST body with uid, pwd and p, adding pvtkey only when a non-empty key
	 * is given, and sends it over HTTPS. It returns the response stream, which the caller owns and
	 * must close. If the socket factory cannot be built, an IOException carrying the
	 * client_certificate_exception string is thrown, so fetchVersions can tell it apart from
	 * ordinary network failures by comparing messages.
	 */
	private InputStream openPostStream(String posurl,String username,String password,String drivePath,String encpwd) throws ClientProtocolException, IOException{
		InputStream is = null;
	        try {
	        	if(null == encpwd)
	        		encpwd="";
	        	String parameters = "uid="+URLEncoder.encode(username,"UTF-8")
	        						+"&pwd="+URLEncoder.encode(password,"UTF-8")
	        						+"&p="+URLEncoder.encode(drivePath,"UTF-8"); 
	            if(!encpwd.equals("")) {
					parameters += "&pvtkey=" + URLEncoder.encode(encpwd,"UTF-8");
	            }
	            URL url = new URL(posurl);
	            
	            HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
				try {
					conn.setSSLSocketFactory(Utility.createPingSocketFactory(requireActivity().getApplicationContext()));
				} catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
					throw new IOException(requireActivity().getApplicationContext().getResources().
							getString(R.string.client_certificate_exception));
				}
	            conn.setRequestMethod("POST");
	            
	            // Asks for a gzip body; the stream is only wrapped in GZIPInputStream when the
	            // server's Content-Encoding header says gzip, so plain replies are still read
	            // correctly.
	            conn.setRequestProperty("Accept-Encoding", "gzip");
	            conn.setUseCaches(false);
	            conn.setDoInput(true);
	            conn.setDoOutput(true);
	            DataOutputStream printout = new DataOutputStream (conn.getOutputStream());
	            printout.writeBytes(parameters);
	            printout.flush();		    
	            printout.close();
	             
	            is = conn.getInputStream();
	            String contentEncoding = conn.getContentEncoding();
	            if(null != contentEncoding && contentEncoding.equalsIgnoreCase("gzip")){
	                is = new GZIPInputStream(is);
	            }
	        } catch (ClientProtocolException e) {			
	        	throw new ClientProtocolException(e.getMessage());
	        } catch (IOException e) {
	        	throw e;
	        	
	        }		        
	        return is;
	    
	}
	/**
	 * Dismisses first, then casts the host activity, which throws ClassCastException if the host
	 * does not implement the listener. Rows are ordered [version, lastModified, size], so index 1
	 * goes out as lastModified and index 0 as version. A null row, as given for the header, only
	 * closes the dialog.
	 */
	private void notifySelection(ArrayList<Object> clickedItems) {
		dismiss();
		OnVersionSelectedListener listener = (OnVersionSelectedListener)requireActivity();
		if(null != clickedItems){
		listener.onVersionSelected(clickedItems.get(1).toString(),drivePath, clickedItems.get(0).toString(),driveName);
		}
	}
	public static VersionsDialogFragment newInstance(Bundle bundle) {
		VersionsDialogFragment fragment = new VersionsDialogFragment();
		fragment.setArguments(bundle);
		return fragment;		
	}
	/**
	 * Reads the stored username and password and passes them to fetchServerAddress on a new
	 * thread, keeping that network call off the caller's thread.
	 */
	private void reauthenticate() {
		Runnable actionRunnable = new Runnable() {
			public void run() {
				 SharedPreferences pref = AppPreferences.getPreferences();
				 String userName = pref.getString("username", "");
				 String password = pref.getString("password", "");
				 AccountLoginHelper.fetchServerAddress(userName, password, appContext);
			}
		};
		Thread restartThread = new Thread(actionRunnable);
		restartThread.start();
	}
	/**
	 * Runs on the task's background thread and returns "SUCCESS" or a message string that
	 * updateView matches on. It also leaves the parsed rows in versionList, and backupPath and
	 * fileCount in fields. The result stays "" for an empty body or an invalid-server reply;
	 * updateView then shows no toast.
	 */
	private String fetchVersions(String path){
		InputStream in = null;		
		int BUFFER_SIZE = 1024;
		String fileData ="";		
		String posturl ="";
		String result = "";
		ByteArrayOutputStream up = null;
		preferences = AppPreferences.getPreferences();
		username = preferences.getString("username", username);
		password = preferences.getString("password", password);
		String encpwd = preferences.getString("encpassword", "");
		// A stored private key is decrypted before being sent; an empty one means openPostStream
		// leaves pvtkey out.
		if(encpwd!=null &&!encpwd.equalsIgnoreCase("")){
			encpwd = Utility.decryptPassword(appContext, encpwd);
		}
		posturl = "https://"+preferences.getString("servername", "")+"/sc/evs/getVersions";
		try{			
			in =  openPostStream(posturl,username,password,path,encpwd);
			fileData = "";
			up = new ByteArrayOutputStream();  
			int c = 0;
			byte[] buffer = new byte[BUFFER_SIZE];	
			while ((c = in.read(buffer)) >= 0) {											
				up.write(buffer,0, c);		
			}
			byte image[] = up.toByteArray();	
			fileData = new String(image,"UTF-8");
			if(fileData.trim().equals("")){
			}
			else{	
				responseParser = new XmlResponseHandler(8,
						requireActivity().getApplicationContext());
				responseParser.parseString(fileData);
				status = responseParser.getResult();
				
				if(status.equals("SUCCESS")){
					versionEntries =  responseParser.getItems();
					
					versionList = new ArrayList<Object>();
					String ver = "";
	        		String lastModified = "";
	        		String size = "";
	        		// Item 0 of the reply only carries the backup path and file count. Every later
	        		// item becomes a [ver, lmd, size] row inserted at the front, so three items
	        		// give two rows in reverse server order; updateView sorts them anyway.
	        		for(int i = 0; i < versionEntries.size(); i++){
	        			entry = new Hashtable<String,String>();
	        			entry = versionEntries.get(i);
	        			if(i == 0){
	        				backupPath = entry.get("path");
	        				fileCount = entry.get("fcount");
	        			}
	        			else{
	        				currentRow = new ArrayList<String>();
	        				lastModified = entry.get("lmd");
	        				ver = entry.get("ver");
	        				size = entry.get("size");
	        			}
	        			if(i > 0){
				   	  		currentRow.add(0,ver);
				   	  		currentRow.add(1,lastModified);
				   	  		currentRow.add(2,size);
				   	  		 versionList.add(0,currentRow);
	        			}
	        		}
					result = "SUCCESS";
				}
				else if(status.indexOf("INVALID SERVER ADDRESS") !=-1){
					reauthenticate();
				}
				else if(status.equalsIgnoreCase("FAIL")){
					String error = responseParser.getErrorMessage();
					
					if(error.equalsIgnoreCase("invalid username or password"))
						result = responseParser.getErrorMessage();
					else
						result = responseParser.getErrorMessage();
				}
				else if(status.equalsIgnoreCase("")){
					result = "Server not responding";
				}
				else {
					result = responseParser.getErrorMessage();
				}
			}			
		}
		catch(ClientProtocolException e){
			result = "Protocol not working(401 Unauthorised.) ";
		}
		catch(NullPointerException e){
			// the result keeps the value it had so far
		}
		catch(IOException e){
			// Only the exact certificate message from openPostStream is kept; every other I/O
			// failure is reported as "No Internet Connection".
			String certMessage = appContext.getResources().getString(R.string.client_certificate_exception);
			result = certMessage.equals(e.getMessage()) ? certMessage : "No Internet Connection";
		} 
		catch(Exception e){
			result = "Operation failed.Try again.";
		}
		finally{
			try{
				in.close();
				up.close();
			}
			catch(Exception e){}
		}
		return result;
	}	
	/**
	 * Runs from onPostExecute, possibly after the fragment was detached; the isAdded check avoids
	 * requireActivity throwing then.
	 */
	private void updateView() {
		if(!isAdded())
			return;
		result = loadTask.getResult();
		// "NO FILE VERSIONS FOUND" still takes the list path, so the "Latest Backup" row can
		// appear even with no server versions.
		if(result.equalsIgnoreCase("SUCCESS") || result.equalsIgnoreCase("NO FILE VERSIONS FOUND")) {
				if (null != versionList && versionList.size() > 0) {
					// The adapter wraps the list created in onCreateView, while fetchVersions put
					// its rows in a new list. Copying them across therefore adds each row once to
					// what the adapter shows.
					for (int i = 0; i < versionList.size(); i++) {
						adapter.addItem(versionList.get(i));
					}
				}
			adapter.sortItems();
			// The "Latest Backup" row uses version "0", which getView shows as "Latest Backup". It
			// is inserted after sorting, so it stays at the top. The phone's own time is used only
			// when the arguments say it was backed up; for other devices a separate preference is
			// used without that check.
			if(isMyPhone && isBackedUp) {
				final SharedPreferences pref = AppPreferences.getPreferences();
				String backupTime = pref.getString("backupTime", "");
				if(!backupTime.equalsIgnoreCase("")) {
					ArrayList<String>backupTimeList = new ArrayList<String>();
					backupTimeList.add(0, "0");
					backupTimeList.add(1, backupTime);
					backupTimeList.add(2, "size");
					adapter.insertItem(0,backupTimeList);
				}
			}
			if(!isMyPhone) {
				ArrayList<String>backupTimeList = new ArrayList<String>();
				SharedPreferences pref = AppPreferences.getPreferences();
				String backupTime = pref.getString("backupTimeForOtherDevice", "");
				if(!backupTime.equalsIgnoreCase("")) {
					backupTimeList.add(0, "0");
					backupTimeList.add(1, backupTime);
					backupTimeList.add(2, "size");
					adapter.insertItem(0,backupTimeList);
				}
			}
				adapter.notifyDataSetChanged();				
		} else{
			// Credential and canceled-account errors wipe state and restart, and an invalid-server
			// result triggers a new server lookup. Any other non-empty result except the generic
			// failure text is toasted.
			if(result.equalsIgnoreCase("invalid username or password")||
					result.equalsIgnoreCase("INVALID PASSWORD")||
					result.equalsIgnoreCase("you are trying to access a canceled account.")) {
				Utility.clearAllAndRestart(getActivity());
				Toast.makeText(requireActivity(), "Enter a valid username/email or password to access your account",
						Toast.LENGTH_SHORT).show();
			}
			
			else if(result.indexOf("INVALID SERVER ADDRESS")!=-1)
		       	 reauthenticate();
			else if(result.equalsIgnoreCase("AUTHENTICATION FAILED")){
				Utility.clearAllAndRestart(getActivity());
				Utility.showShortToast(
						requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));	
			}
			else if(result.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")){
				Utility.clearAllAndRestart(appContext);
				Utility.showShortToast(
						appContext, appContext.getResources().getString(R.string.account_not_yet_configured));
			}
			else if(result.indexOf("Your account is temporarily unavailable")!=-1) {
				Utility.showShortToast(
						requireActivity().getApplicationContext(), requireActivity().getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
			}
			else if(!result.equalsIgnoreCase("") && hostActivity.getApplicationContext() != null && result!=null && !result.equals("Operation failed.Try again.")){				
				Toast.makeText(hostActivity.getApplicationContext(),result, Toast.LENGTH_SHORT).show();				
			}
			
			// "No Versions" replaces the empty text only when nothing is listed; onPostExecute has
			// already cleared "Loading...".
			String message ="" ;
			if(adapter.getCount() > 0){				
				message ="";				
				}
			else{				
				message ="No Versions";				
				}
			
			emptyView.setText(message);
		
			
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);				
		// Keeps the host and the application context. appContext is later used by fetchVersions on
		// the background thread and by reauthenticate.
		hostActivity = (FragmentActivity)activity;				
		appContext = activity.getApplicationContext();
	}
	 /**
	  * The host activity must implement this, because notifySelection casts to it. Arguments
	  * arrive as lastModified, drivePath, version and driveName, in that order.
	  */
	 interface OnVersionSelectedListener {
		    public void onVersionSelected(String lastModified,String drivePath,String version,String driveName);
	}
	 
	@Override
	@SuppressLint("NewApi")
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = null;
		ViewGroup header;
		Bundle bundle = getArguments();
		preferences = AppPreferences.getPreferences();
		// Touching outside does not close the dialog; the cancel icon in the header or choosing a
		// row does.
		requireDialog().setCanceledOnTouchOutside(false);
		requireDialog().setTitle("Versions");
			
		// Without arguments, drivePath stays "" and the request path becomes "/contacts.xml".
		if(null != bundle){
			drivePath = bundle.getString("drivepath");								
			hostId = bundle.getString("hostid");
			driveName = bundle.getString("drivename");
			isMyPhone = bundle.getBoolean("ismyphone",isMyPhone);
			isBackedUp = bundle.getBoolean("isbackedup",false);
			
			
		}
		if(serverType.equalsIgnoreCase("mac") || serverType.equalsIgnoreCase("evs"))
			hostId="0";
		v = inflater.inflate(R.layout.contactversion, null);
		emptyView = (TextView)v.findViewById(R.id.empty);
		versionList = new ArrayList<Object>();
		
		adapter = new  VersionAdapter(requireActivity().getApplicationContext(),
			R.layout.contactdata,
			versionList);
		listView = (ListView)v.findViewById(android.R.id.list);
		header = (ViewGroup)getLayoutInflater().inflate(R.layout.versiondialog_header, listView, false);
		// The header takes list position 0, so getItemAtPosition returns null for it, and the
		// adapter's rows start at position 1.
		listView.addHeaderView(header);
		try {
		ImageView cancel_icon=(ImageView)header.findViewById(R.id.id_cancel_icon);
		cancel_icon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(requireDialog()!=null)
					requireDialog().dismiss();
			}
		});
		}
		catch (Exception e){
			e.printStackTrace();
		}
		listView.setAdapter(adapter);
		
		listView.setTextFilterEnabled(true);
		listView.setItemsCanFocus(true);
		listView.setFastScrollEnabled(true);
		clickedItems = new  ArrayList<Object>();
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long rowId) {
				// The row is looked up through the ListView, not the adapter, so header offsets
				// are handled; getItemId is always 0 and is not used.
				ArrayList<Object> clickedItems = (ArrayList<Object>)listView.getItemAtPosition(position);
			
				notifySelection(clickedItems);
				}
		});
		loadTask = new LoadVersionsTask(this);
		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		return v;
	}
	
	 /**
	  * Holds a reference to the list it is given. insertItem, addItem and sortItems change that
	  * list directly, so the caller must call notifyDataSetChanged afterwards.
	  */
	 private class VersionAdapter extends BaseAdapter {
			private ArrayList<Object> items;
		    LayoutInflater  inflater;     
		   
		    public VersionAdapter(Context context,
		    		int textViewResourceId,ArrayList<Object>items) {
				this.items = items;
				
				inflater = (LayoutInflater)context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE); 		    	
		    }		    		    		    	
		   
		    public void insertItem(int index, Object item) {
				items.add(index,item);
		    }
		    public void addItem(Object item) {
				items.add(item);
		    }

		    public void sortItems() {
				Collections.sort(items, sortComparator);
		    }
		    Comparator<Object> nameComparator = new Comparator<Object>() {
				 public int compare(Object arg0, Object arg1) {
						 ArrayList<Object>arg0Str = (ArrayList<Object>)arg0;
						 ArrayList<Object>arg1Str = (ArrayList<Object>)arg1;
					   return arg0Str.get(0).toString().compareTo(arg1Str.get(0).toString());
				 }
		    };
		    Comparator<Object> sortComparator = new Comparator<Object>() {
				 public int compare(Object arg0, Object arg1) {
				        	ArrayList<Object>arg0Str = (ArrayList<Object>)arg0;
				 		    ArrayList<Object>arg1Str = (ArrayList<Object>)arg1;
				 		    // Newest first: a longer number is the larger one.
				 		    if(arg0Str.get(0).toString().length() != arg1Str.get(0).toString().length())
				 		    	return arg1Str.get(0).toString().length() - arg0Str.get(0).toString().length();
				 		    // With equal lengths, the reversed string compare orders digits
				 		    // descending, e.g. "15" before "12". With the length check above, "10"
				 		    // comes before "9", since 1 - 2 = -1.
				 		    return arg1Str.get(0).toString().compareTo(arg0Str.get(0).toString());
				}
		    };		   
		    
		    		    	
		    

		    public int getCount() {
				        return items.size();
				}

		    public Object getItem(int position) {
			        return items.get(position);
			}


			public long getItemId(int position) {
			    return 0;
			}

			/**
			 * Reuses convertView when the list offers one. Only the version and the last-modified
			 * time are shown; the size at index 2 is not displayed.
			 */
			public View getView(int position, View convertView, ViewGroup parent) {
		    	View view = convertView;
		    	
		    	if (view == null) {
		    		view = inflater.inflate(R.layout.contactversiondata, null);
		    	}
		    	ArrayList<Object> row = (ArrayList<Object>)getItem(position);
		    	if(null != row && row.size() > 0){
					TextView version = (TextView)view.findViewById(R.id.id_version_value);
					TextView lastBackup = (TextView) view.findViewById(R.id.id_version_last_backup);
					String verString = row.get(0).toString();
					String backupTime = row.get(1).toString();
					if(verString.equalsIgnoreCase("0"))
						version.setText("Latest Backup");
					else
						version.setText("Version "+ verString);
					lastBackup.setText(backupTime);
				}
				return view;
		    }	
	}
	 /**
	  * As an inner class it reads drivePath, emptyView and adapter straight from the enclosing
	  * fragment. owner is that same fragment and is the one told of completion.
	  */
	 private class LoadVersionsTask extends AsyncTask<Uri, Void, Void> {
			private String result = "";
			private boolean done;
			private VersionsDialogFragment owner;	
			private LoadVersionsTask(VersionsDialogFragment owner){			
				this.owner = owner;											
			}
			
			private void notifyOwner() {
				if (owner!=null) {
					owner.updateView();
				}
			}
			@Override
			protected Void doInBackground(Uri... params) {				
				// Versions are always requested for contacts.xml under the drive path from the
				// arguments.
				result =   fetchVersions(drivePath+"/contacts.xml");
				return null;
			}			
			public String getResult() {
				return result;
			}
			@Override
			protected void onPostExecute(Void arg0) {							
				emptyView.setText("");
				done  = true;
				notifyOwner();		
			}
			
			@Override
			protected void onPreExecute() {
				// "Loading..." is shown only while nothing is listed yet.
				if(adapter.isEmpty())
					emptyView.setText("Loading...");
			}
			
		}
}
