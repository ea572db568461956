/*
 * Shows a dialog that offers default or private encryption for the stored account and, for the
 * default choice, configures the account on the server. A click on the default button starts
 * ConfigTask. The task shows a progress dialog, runs configureAccount with an empty key, then
 * calls onConfigComplete to dismiss the progress dialog and open the backup screen.
 * configureAccount posts the credentials over HTTPS and parses the XML result. On success it
 * commits configuration flags to shared preferences and then fetches and stores the device list
 * through openRestoreConnection. The private button passes the same arguments to
 * PrivateEncryptionFragment, and onCancel wipes settings when the dialog is cancelled before
 * configuration was committed.
 */
package com.dordero.android.ibackup.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import app.backup.AppPreferences;
import app.backup.BackgroundTask;
import app.backup.DeviceListParser;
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
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.client.ClientProtocolException;

/**
 * Acts as the click listener for both encryption buttons. The editor field is created in
 * onCreateView and is the same editor configureAccount commits, so the configstatus and configtype
 * edits queued on a default click are only persisted when configuration succeeds.
 */
public class EncryptionFragment extends BaseFragment implements View.OnClickListener {

	HttpsURLConnection httpsConnection;
	private SharedPreferences preferences;
	private View rootView;
	private String username = "";
	private String password = "";
	private String configType = "";
	private String serverName;
	private InputStream responseStream;
	private ByteArrayOutputStream responseBuffer;
	private String serverResponse;
	private String configResult;
	private XmlResponseHandler responseHandler;
	String statusText = "";
	Dialog dialog = null;
	String titleText = "";
	String messageText = "";
	ConfigTask configTask;
	private SharedPreferences.Editor editor;

	private String loadCredentials() 
	{		
		SharedPreferences prefs = AppPreferences.getPreferences();
		prefs.getString("username", "");
		prefs.getString("password", "");
		prefs.getString("encpassword", "");

		return "";
	}

	/**
	 * Posts uid, pwd and enctype form fields, adding pvtkey when enctype is private in any letter
	 * case, and returns the response body stream. For example, user a, password b and enctype
	 * default send uid=a&pwd=b&enctype=default. The caller owns the returned stream and closes it.
	 */
	private InputStream openConfigureConnection(String connectionUrl, String username, String password,
			String enctype, String prvtKey) throws IOException {
		
		
		try {
			String postData = "uid=" + URLEncoder.encode(username, "UTF-8") + "&pwd="
					+ URLEncoder.encode(password, "UTF-8") + "&enctype=" + URLEncoder.encode(enctype, "UTF-8");

			if (enctype.equalsIgnoreCase("private"))
				postData += "&pvtkey=" + URLEncoder.encode(prvtKey, "UTF-8");

			URL url = new URL(connectionUrl);

			HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();

			try {
				// Any key store or certificate setup failure while building the socket factory
				// surfaces as an IOException.
				SSLSocketFactory factory = Utility.createPingSocketFactory(requireActivity().getApplicationContext());
				urlConnection.setSSLSocketFactory(factory);

			} catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {

				throw new IOException(requireActivity().getApplicationContext().getResources()
						.getString(R.string.client_certificate_exception));
			}

			urlConnection.setRequestMethod("POST");
			// Only gzip is advertised, and the body is unwrapped below only when the response's
			// Content-Encoding confirms gzip.
			urlConnection.setRequestProperty("Accept-Encoding", "gzip");
			urlConnection.setUseCaches(false);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);

			// Send request
			DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
			// writeBytes keeps only the low byte of each char, which is lossless here because
			// URL-encoded postData holds only ASCII.
			wr.writeBytes(postData);
			wr.flush();
			wr.close();

			// Get Response
			InputStream responsestream = urlConnection.getInputStream();

			String contentEncoding = urlConnection.getContentEncoding();
			if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
				responsestream = new GZIPInputStream(responsestream);
			}

			return responsestream;

		} catch (ClientProtocolException cme) {
			// ClientProtocolException is an IOException subtype, so it is caught first to keep its
			// type for the caller's 401 message.
			throw new ClientProtocolException(cme.getMessage());
		} catch (IOException ie) {
			// Every other IOException, the certificate one raised above included, leaves this
			// method with the fixed message No Internet Connection.
			throw new IOException("No Internet Connection");
		}
	}

	/**
	 * Runs the whole configuration and returns a status string instead of throwing. The status is
	 * SUCCESS, one of the fixed error messages, or empty when the server reports an invalid
	 * address or returns any other result. The server name and credentials are reread from shared
	 * preferences on each call, with the current fields as fallback defaults.
	 */
	private String configureAccount (String privateKey)
	{
		String status = "";
		preferences = AppPreferences.getPreferences();
		this.serverName = this.preferences.getString("servername", "");
		String configUrl = "https://" + this.serverName + "/sc/evs/configureAccount";
		this.username = this.preferences.getString("username", this.username);
		this.password = this.preferences.getString("password", this.password);

		// An empty key selects default and any other key selects private; "" gives default, while
		// "k1" gives private with pvtkey=k1.
		this.configType = (privateKey.equalsIgnoreCase("") ? "default" : "private");

		try 
		{
			this.responseStream=openConfigureConnection(configUrl, this.username, this.password, this.configType, privateKey);
			
			// Read the body of the HTTP response sent from the server.			
			this.responseBuffer = new ByteArrayOutputStream();			

			byte[] k = new byte[1024];
			int c;			
			// Copies the body in chunks of up to 1024 bytes until read returns -1; a 2500-byte
			// body can arrive as 1024, 1024 and 452 bytes.
			while ((c = this.responseStream.read(k)) >= 0) 
			{				
				this.responseBuffer.write(k, 0, c);				
			}
			byte[] mobileServiceResponse = this.responseBuffer.toByteArray();
			this.serverResponse = new String(mobileServiceResponse, "UTF-8");
			
			if (this.serverResponse.trim().equals(""))
				status = "Server not responding";
			else 
			{			
				this.responseHandler = new XmlResponseHandler(8, requireActivity().getApplicationContext());
				
				this.responseHandler.parseString(this.serverResponse);
				this.configResult = this.responseHandler.getResult();
				// Only an exact, case-sensitive SUCCESS commits the settings. It must commit
				// before onConfigComplete cancels the dialog, so that onCancel finds configstatus
				// set and keeps the credentials.
				if (this.configResult.equals("SUCCESS")) 
				{
					this.editor.putString("configstatus", "set");
					this.editor.putString("configtype",this.configType);
					this.editor.putBoolean("isbackup", false);
					this.editor.putBoolean("isbackupallfrag", false);
					this.editor.commit();
					
					
					Utility.saveEncryptedPassword(requireActivity().getApplicationContext(), privateKey);
					// The status is fixed before the device list fetch, and the fetch's own status
					// is ignored here, so the result stays SUCCESS whatever the fetch returns.
					status = this.configResult;
					
					// Read and store devicelist
					fetchDeviceList();										
					Runnable runnable = new Runnable() {
						public void run() 
						{
							loadCredentials();
						}
					};
					new Thread(runnable).start();	
					
				} 
				else 
				{
					// An invalid-address reply starts a background server address lookup and
					// leaves status empty, which onConfigComplete shows as an error toast.
					if (this.configResult.indexOf("INVALID SERVER ADDRESS") != -1) 
					{
						syncAccount();
					}
					else if(this.configResult.equalsIgnoreCase("error"))
					{
						
						status= "Enter a valid encryption key";
					}						
				}
			}
		} 
		catch (ClientProtocolException cme) 
		{
			status = "Protocol not working(401 Unauthorised.) ";
		} 		
		catch (IOException e) 
		{
			status = "No Internet Connection";
		} 	
		catch (Exception e) 
		{			
			status = "Operation failed.Try again.";
		}		
		finally 
		{			
			// When the connection failed before responseStream was assigned, the close attempt
			// throws and the exception is discarded here.
			try 
			{
				this.responseStream.close();
				responseBuffer.close();
				this.httpsConnection = null;
			} 	
			catch (Exception e) 
			{
			}				
		}
		return status;
	}
	/**
	 * Requests the device list, sending the device model and the identifier Utility builds from
	 * phone state. On success it caches the parsed devices and stores their JSON under devicelist.
	 * It returns SUCCESS, ERROR when a RESTORE_STATUS header was present, or a fixed error
	 * message; an invalid-address reply starts syncAccount and leaves the status empty.
	 */
	private String fetchDeviceList() {
		String appName = Build.MODEL;
		String identifier = Utility.getPhoneState(requireActivity().getApplicationContext());
		// Read and store devicelist
		SharedPreferences prefs = AppPreferences.getPreferences();
		String status = "";
		String username = prefs.getString("username", "");
		String password = prefs.getString("password", "");
		String svrInfo = prefs.getString("servername", "");

		String encPassword = prefs.getString("encpassword", "");
		// decrypt encPassword
		if (encPassword != null && !encPassword.equalsIgnoreCase("")) {
			encPassword = Utility.decryptPassword(requireActivity().getApplicationContext(), encPassword);
		}

		String m_svrAddrVal = "https://" + svrInfo + "/newibackup/appjsp/EVSLiteGetXml_async.jsp";

		InputStream responsestream = null;
		ByteArrayOutputStream byteArrayOS = null;
		try {

			responsestream = openRestoreConnection(m_svrAddrVal, username, password, encPassword);

			// Read the body of the HTTP response sent from the server.
			byteArrayOS = new ByteArrayOutputStream();

			byte[] k = new byte[1024];
			int c;
			while ((c = responsestream.read(k)) >= 0) {
				byteArrayOS.write(k, 0, c);
			}

			byte[] mobileServiceResponse = byteArrayOS.toByteArray();

			String m_serverdata = new String(mobileServiceResponse, "UTF-8");

			if (m_serverdata.trim().equals("")) {
				status = "Server not responding";
			} else {
				if (m_serverdata.indexOf("INVALID SERVER ADDRESS") != -1) {
					syncAccount();
				} else {
					// restoreStatus was filled by openRestoreConnection during this call, so it is
					// only valid after that call has returned.
					if (!restoreStatus.equals("")) {
						status = "ERROR";
					} else {
						status = "SUCCESS";

						DeviceListParser deviceListParser = new DeviceListParser();
						deviceListParser.parse(m_serverdata, appName, identifier);
						ArrayList<String> deviceList = deviceListParser.getIdentifiers();

						if (deviceList == null)
							deviceList = new ArrayList<String>();

						ArrayList<Hashtable<String, String>> devices = deviceListParser.getDevices();
						// A missing device list is cached as an empty list, so this path never
						// hands DeviceListCache a null.
						if (devices == null) {
							devices = new ArrayList<Hashtable<String, String>>();
						}
						DeviceListCache.setDevices(devices);
						String json = deviceListParser.toJson();

						saveDeviceList(json);
					}

				}
			}
		} catch (ClientProtocolException cme) {
			status = "Protocol not working(401 Unauthorised.) ";
		} catch (IOException e) {
			status = "No Internet Connection";
		} catch (Exception e) {
			status = "Operation failed.Try again.";

		} finally {

			// responsestream is still null when the connection failed; the close then throws, and
			// the catch discards the exception.
			try {
				responsestream.close();
				byteArrayOS.close();
			} catch (Exception e) {

			}
		}

		return status;
	}

	/**
	 * Holds the RESTORE_STATUS response header from the latest openRestoreConnection call, or
	 * empty when the header is absent. fetchDeviceList reads it right after that call.
	 */
	private String restoreStatus = "";

	/**
	 * Sends the same POST with gzip handling as openConfigureConnection, with the fixed fields
	 * Type=android, calendar=yes and android_folders=yes plus the device identifier and model
	 * name. pvtkey is added only for a non-empty key.
	 */
	private InputStream openRestoreConnection(String url, String username, String password, String prvKey) throws IOException {
		InputStream responsestream = null;

		HttpsURLConnection urlConnection;
		String appName = Build.MODEL;
		String identifier = Utility.getPhoneState(requireActivity().getApplicationContext());

		String urlString = url;
		String userName = username;
		String type = "android";

		String calendarFlag = "yes";
		String androidFolderFlag = "yes";
		try {
			String postData = "uid=" + URLEncoder.encode(userName, "UTF-8") + "&pwd="
					+ URLEncoder.encode(password, "UTF-8") + "&Type=" + URLEncoder.encode(type, "UTF-8")
					+ "&Identifier=" + URLEncoder.encode(identifier, "UTF-8") + "&Name="
					+ URLEncoder.encode(appName, "UTF-8") + "&calendar=" + URLEncoder.encode(calendarFlag, "UTF-8")
					+ "&android_folders=" + URLEncoder.encode(androidFolderFlag, "UTF-8");

			if (!prvKey.equals("")) {
				postData += "&pvtkey=" + URLEncoder.encode(prvKey, "UTF-8");
			}

			URL serverUrl = new URL(urlString);

			urlConnection = (HttpsURLConnection) serverUrl.openConnection();

			try {
				SSLSocketFactory factory = Utility.createPingSocketFactory(requireActivity().getApplicationContext());
				urlConnection.setSSLSocketFactory(factory);

			} catch (CertificateException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {

				throw new IOException(requireActivity().getApplicationContext().getResources()
						.getString(R.string.client_certificate_exception));
			}

			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Accept-Encoding", "gzip");
			urlConnection.setUseCaches(false);
			urlConnection.setDoInput(true);

			urlConnection.setDoOutput(true);

			// Send request
			DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
			wr.writeBytes(postData);
			wr.flush();
			wr.close();

			// Get Response
			restoreStatus = urlConnection.getHeaderField("RESTORE_STATUS");
			if (restoreStatus == null)
				restoreStatus = "";

			responsestream = urlConnection.getInputStream();

			String contentEncoding = urlConnection.getContentEncoding();
			if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
				responsestream = new GZIPInputStream(responsestream);
			}

		} catch (ClientProtocolException cme) {
			throw new ClientProtocolException(cme.getMessage());
		} catch (IOException ie) {
			throw new IOException("No Internet Connection");
		}
		return responsestream;
	}

	/**
	 * Looks up the server address with the stored credentials on a new thread, so the caller
	 * returns its status without waiting for the lookup.
	 */
	private void syncAccount() {

		Runnable runnable = new Runnable() {
			public void run() {
				SharedPreferences prefs = AppPreferences.getPreferences();
				String username = prefs.getString("username", "");
				String password = prefs.getString("password", "");
				AccountLoginHelper.fetchServerAddress(username, password,
						requireActivity().getApplicationContext());
			}
		};
		new Thread(runnable).start();
	}

	/**
	 * Runs configureAccount with the encryption key and keeps the returned status for
	 * onConfigComplete. The key is read from arg0[0], so execute must receive at least one
	 * argument.
	 */
	private class ConfigTask extends BackgroundTask<String, Void, Void> {
		private String result = "";
		private boolean finished;
		private EncryptionFragment fragment;

		private ConfigTask(EncryptionFragment backupFragment) {
			
			this.fragment = backupFragment;
		}

		private void notifyFragment() {
			if (this.fragment != null)
				this.fragment.onConfigComplete();
		}

		@Override
		protected void onPreExecute() {   
			// Shows the progress dialog under the tag dialog, the tag that dismissDialog later
			// looks up.
			showProgress(7);		 
		}

		@Override
		protected Void doInBackground(String... arg0) {
			this.result = EncryptionFragment.this.configureAccount(arg0[0]);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			this.finished = true;
			notifyFragment();

		}
		
		public String getResult() {
			return result;
		}
		

	}

	/**
	 * Dismisses the progress dialog. On SUCCESS in any letter case, it cancels this dialog and
	 * opens BackupallActivtiy with isfromsignup set, unless the arguments carry a non-empty
	 * shareid, in which case nothing is started. Any other result, including an empty status,
	 * shows an Error toast.
	 */
	private void onConfigComplete() {
		dismissDialog();

		String result = this.configTask.getResult();
		Bundle b = getArguments();
		// Cancelling in the success branch runs onCancel, but configureAccount has already
		// committed configstatus as set, so the stored credentials survive.
		if (result.equalsIgnoreCase("SUCCESS")) {
			// Go to backup activity
			getDialog().cancel();

			if (b == null) {
				Intent i = new Intent(requireActivity().getApplicationContext(), BackupallActivtiy.class);
				i.putExtra("isfromsignup", true);
				startActivity(i);
			}

			else {
				String shareId = b.getString("shareid");
				boolean isbrowser = b.getBoolean("isfrombrowser");
				if (shareId == null || shareId.isEmpty()) {
					Intent	intent = new Intent(requireActivity().getApplicationContext(), BackupallActivtiy.class);
						intent.putExtra("isfromsignup", true);
						startActivity(intent);
					
				} else {
					
					return;
					
				}

			}
			}
			else 
		{
			Toast.makeText(requireActivity().getApplicationContext(), "Error", Toast.LENGTH_SHORT).show();
			

		}
	}

	private void saveDeviceList(String json) {
		SharedPreferences.Editor prefsEditor = AppPreferences.getPreferences().edit();
		prefsEditor.putString("devicelist", json);
		prefsEditor.apply();
	}
	
	/**
	 * Looks up the dialog fragment holding the tag dialog, which is the one showProgress adds, and
	 * does nothing when none is attached.
	 */
	public void dismissDialog() {
		DialogFragment frag = (DialogFragment) getParentFragmentManager().findFragmentByTag("dialog");
		if (frag != null) {
			frag.dismiss();
		}

	}
	
	
	
	/**
	 * Each call adds a new DialogFragmentHandler for the given id under the shared tag dialog.
	 */
	void showProgress(int dialogId) {
		DialogFragment newFragment =new DialogFragmentHandler(dialogId);
		newFragment.show(getParentFragmentManager(), "dialog");
		

	}
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, R.style.custom_Theme_Dailog);
		// The instance is retained across configuration changes, so fields such as configTask and
		// editor survive activity recreation.
		setRetainInstance(true);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The editor is created here, before any click can reach onClick or configureAccount, and
		// both of them reuse it.
		this.editor = AppPreferences.getPreferences().edit();

		this.rootView = inflater.inflate(R.layout.encryption, container, false);
		// The back key cancels the dialog and so reaches onCancel, but a touch outside the dialog
		// does not.
		if (getDialog() != null) {
			getDialog().setCancelable(true);
			getDialog().setCanceledOnTouchOutside(false);			
		}
		Button defaultButton=(Button)this.rootView.findViewById(R.id.id_default_enc);
		Button privateButton=(Button)this.rootView.findViewById(R.id.id_private_enc);
		defaultButton.setOnClickListener(this);
		privateButton.setOnClickListener(this);
		return this.rootView;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();		
	}

	
	@Override
	public void onDestroyView() {
		// For this retained instance, the dismiss message is cleared so that tearing down the view
		// does not deliver a dismiss for the dialog.
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
				
		 super.onDestroyView();     
	}
	
	/**
	 * Runs only the wipe when configstatus is not committed as set. It clears the configuration
	 * keys and the encryption password, and also clears username and password unless the user
	 * moved to the private-key dialog.
	 */
	@Override
	public void onCancel(DialogInterface dialog)
	{
		super.onCancel(dialog);
		  SharedPreferences sharedpreferences =AppPreferences.getPreferences();
		  if (!sharedpreferences.getString("configstatus","").equalsIgnoreCase("set"))
		  {
			  SharedPreferences.Editor e = sharedpreferences.edit();
			  e.putString("configstatus", "");
			  e.putString("configtype","");
			  e.putString("encpassword", "");
			  if(!privateKeyMode)
			  {
				  e.putString("username", "");
				  e.putString("password", "");				  
			  }				
			  e.commit();  
		  }
	}
	
	/**
	 * Set by the private button before it cancels this dialog, so that onCancel keeps the stored
	 * credentials.
	 */
	boolean privateKeyMode=false;
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
			case R.id.id_default_enc:
				// An empty key makes configureAccount choose default encryption. These edits are
				// only queued on the shared editor and are written when configureAccount commits
				// after SUCCESS.
				String[] d= {""};
				editor.putString("configstatus", "set");
				editor.putString("configtype","default");
				configTask = new ConfigTask(this);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
				{
					configTask.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, d);
				} 
				else 
				{
					configTask.execute(d);
				}			
				break;					
			case R.id.id_private_enc:	
				
				privateKeyMode=true;
				// cancel runs onCancel with privateKeyMode already true, and then the private
				// dialog is shown with the same arguments under the tag dialog.
				getDialog().cancel();
				PrivateEncryptionFragment privateFragment=new PrivateEncryptionFragment();
				privateFragment.setArguments(getArguments());
				privateFragment.show(getParentFragmentManager(), "dialog");	
				break;				
						
		}
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) 
	{
		Dialog dialog = super.onCreateDialog(savedInstanceState);		 		
		return dialog;

		
	}
	
}
