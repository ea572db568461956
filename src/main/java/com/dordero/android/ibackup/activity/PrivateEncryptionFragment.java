/*
 * A dialog fragment that takes an encryption key twice and checks it locally. It then posts the
 * key over HTTPS on a background task, either to configure the account or to validate the key,
 * depending on the stored "configstatus" preference. On success it marks the account as
 * configured, saves the key through Utility, and fetches and caches the device list with a second
 * POST. It then opens BackupallActivtiy unless a share id argument is present. Static fields carry
 * typed text and an info-dialog flag across lifecycle calls, and onDestroy shows
 * EncryptionFragment while that flag is still set.
 */
package com.dordero.android.ibackup.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dordero.android.ibackup.activity.util.ClearableEditText;

import app.backup.BackgroundTask;
import app.backup.DeviceListParser;
import app.backup.AccountLoginHelper;
import app.backup.Utility;
import app.backup.XmlResponseHandler;
import app.backup.AppPreferences;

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

import org.apache.http.client.ClientProtocolException;

public class PrivateEncryptionFragment extends BaseFragment implements
		View.OnClickListener {
	/**
	 * Overwritten from preferences in configureAccount before each request.
	 */
	private String username = "";
	private String password = "";
	private String encType = "";
	String message = "";
	Dialog progressDialog = null;
	String errorMessage = "";
	String warningMessage = "";
	String encryptionKey = "";
	String confirmKey = "";
	/**
	 * Assigned in onClick before the task starts; onKeySetupFinished reads its result through this
	 * field.
	 */
	ValidateKeyTask validationTask;
	/**
	 * Static, so the typed text outlives this instance. onSaveInstanceState writes these, onActivityCreated copies them back into
	 * the fields, and onDestroy clears them.
	 */
	private static String savedKey, savedConfirmKey;
	ClearableEditText keyEditText = null;
	ClearableEditText confirmEditText = null;
	/**
	 * Static flag. onAttach and onCreateView set it, and onDestroy shows the info dialog only while it is true and then
	 * clears it. onDetach and a successful key setup also clear it.
	 */
	private static boolean shouldShowDialog = true;
	Button confirmButton = null;
	private View rootView;
	/**
	 * Read once in onCreateView; when it equals "set" (ignoring case), configureAccount calls
	 * validatePvtKey instead of configureAccount.
	 */
	private String configStatus = "";
	private String serverName;
	private XmlResponseHandler responseParser;
	private String parseResult;
	/**
	 * Filled from the RESTORE_STATUS response header in postAccountRequest, with null turned into
	 * ""; loadDeviceList reports "ERROR" when it is non-empty.
	 */
	String restoreStatus="";
	/**
	 * Kept as fields so configureAccount's finally block can close whatever was opened before a
	 * failure.
	 */
	private InputStream responseStream;
	private ByteArrayOutputStream responseBuffer;
	private String responseText;
	public PrivateEncryptionFragment()
	{
	
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		keyEditText.setText(savedKey);
		confirmEditText.setText(savedConfirmKey);

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		shouldShowDialog = true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(1,
				R.style.custom_Theme_Dailog);
		// The retained instance keeps validationTask and these fields when the activity is
		// recreated; onDestroyView depends on this flag.
		setRetainInstance(true);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		SharedPreferences preferences = AppPreferences.getPreferences();
		// Cached here because configureAccount runs later on the task and uses this value to pick
		// the endpoint.
		configStatus = preferences.getString("configstatus", "");
		shouldShowDialog = true;
		// getDialog is null when the fragment is shown embedded rather than as a dialog, so the
		// title and cancel settings only apply in dialog mode.
		if (getDialog() != null) {
			
			getDialog().setTitle("Private Encryption");
			getDialog().setCancelable(true);
			getDialog()
					.setCanceledOnTouchOutside(
							false);
		}

		rootView = inflater.inflate(R.layout.privencryption, container, false);
		keyEditText = (ClearableEditText) rootView
				.findViewById(R.id.editText1);
		confirmEditText = (ClearableEditText) rootView
				.findViewById(R.id.editText2);

		confirmEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// With a key event, either the Done action or an Enter key-down counts; without
				// one, only Done does. Either way it runs the same path as tapping confirm.
				// confirmButton is assigned below, but it is set before any key press can arrive.
				if (event != null ? actionId == EditorInfo.IME_ACTION_DONE ||
						(event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
						: actionId == EditorInfo.IME_ACTION_DONE) {
					onClick(confirmButton);
					handled = true;
				}
				return handled;
			}
		});
		
		confirmButton = (Button) rootView.findViewById(R.id.confirm);

		confirmButton.setOnClickListener(this);

		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the static text so the next instance starts with empty fields.
		savedKey = "";
		savedConfirmKey = "";
		// onDestroy runs before onDetach, so the info dialog appears unless a successful setup has
		// already cleared the flag.
		if (shouldShowDialog) {
			showInfoDialog();
		}
		shouldShowDialog = false;

	}

	@Override
	public void onDestroyView() {
		// While the instance is retained, the dismiss message is cleared so tearing down the view
		// does not dismiss the kept dialog.
		if (getDialog() != null
				&& getRetainInstance())
			getDialog().setDismissMessage(null);

		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		shouldShowDialog = false;

	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		SharedPreferences preferences = AppPreferences.getPreferences();
		String configStatus = preferences.getString("configstatus", "");
		if (!configStatus.equalsIgnoreCase("set")) {
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("configstatus", "");
			editor.putString("configtype", "");
			editor.putString("encpassword", "");
			editor.commit();
		}

	}

	/**
	 * Runs configureAccount off the calling thread and hands its status string back to the owner
	 * through notifyResult and getResult.
	 */
	private class ValidateKeyTask extends BackgroundTask<String, Void, Void> {
		private boolean finished;
		private String result="";
		private PrivateEncryptionFragment owner;
		
		private ValidateKeyTask(PrivateEncryptionFragment owner) {
			this.owner = owner;
		}
		
		private void notifyResult() {
			if (owner != null) {
				owner.onKeySetupFinished();
			}
		}
		
		@Override
		protected void onPreExecute() {
			// Shown under the tag "dialog", which dismissProgressDialog looks up later.
			showProgressDialog(7);
		}

		@Override
		protected Void doInBackground(String... params) {
			// params[0] is the single key element that onClick passes in.
			result=configureAccount(params[0]);
			return null;
		}
		
		public String getResult()
		{
			return result;
		}

		@Override
		protected void onPostExecute(Void result) {
			finished = true;
			notifyResult();
		}
	}

	@Override
	public void onClick(View view) {
		// Both keys are trimmed first, so "  abcdef " counts as 6 characters. An empty key shows
		// "blank", and "abc" fails the 6–255 length check. "abcdef" with a confirmation of
		// "abcdeg" reports a mismatch, and only an exact match starts the task.
		if (view.getId() == R.id.confirm) {

			InputMethodManager lManager = (InputMethodManager) keyEditText
					.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			lManager.hideSoftInputFromWindow(keyEditText
					.getApplicationWindowToken(), 0);

			encryptionKey = keyEditText.getText().toString().trim();
			confirmKey = confirmEditText.getText().toString().trim();
			if (!encryptionKey.equals("")) {
				if (encryptionKey.length() >=6 && encryptionKey.length() <=255)
				{
				if (!confirmKey.equals("") && encryptionKey.equals(confirmKey)) {
					String[] params = new String[] {encryptionKey};
					validationTask = new ValidateKeyTask(this);
					// From ICE_CREAM_SANDWICH on, the task runs on BackgroundTask.EXECUTOR; older
					// versions use execute.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
						validationTask.executeOnExecutor(BackgroundTask.EXECUTOR, params);
					else
						validationTask.execute(params);
				} 
				else
				{
					Toast.makeText(
							requireActivity().getApplicationContext(),
							"Both encryption Keys do not match",
							Toast.LENGTH_SHORT).show();
				}
			}
				else {
					Toast.makeText(requireActivity().getApplicationContext(),
							"Encryption key must be between 6 - 250 characters", 
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(requireActivity().getApplicationContext(),"Encryption Key cannot be blank", Toast.LENGTH_SHORT).show();
			}

		}

	}

	/**
	 * Sends a form-encoded POST with the credentials and encryption type, adding pvtkey only for
	 * the "private" type. It returns the response stream, gunzipped when the server reports gzip,
	 * and the caller must close it. Socket-factory failures become an IOException carrying the
	 * client_certificate_exception text, which configureAccount tells apart by exact message.
	 */
	private InputStream postConfigRequest(String servUrl, String username,
			String password, String encType, String encPassword) throws IOException {

		HttpsURLConnection conn = null;
		try {

			String postData = "uid=" + URLEncoder.encode(username, "UTF-8")
					+ "&pwd=" + URLEncoder.encode(password, "UTF-8") + "&enctype="
					+ URLEncoder.encode(encType, "UTF-8");
			if (encType.equalsIgnoreCase("private"))
				postData += "&pvtkey=" + URLEncoder.encode(encPassword, "UTF-8");
			conn = (HttpsURLConnection)new URL(servUrl).openConnection();
			try {
				conn.setSSLSocketFactory(Utility.createPingSocketFactory(requireActivity().getApplicationContext()));
			} catch (CertificateException e) {				
				throw new IOException(requireActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {				
				throw new IOException(requireActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {				
				throw new IOException(requireActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {				
				throw new IOException(requireActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
		    conn.setRequestMethod("POST");  
		    conn.setRequestProperty("Accept-Encoding", "gzip");
		    conn.setUseCaches(false);
		    conn.setDoInput(true);
		    conn.setDoOutput(true);
		    DataOutputStream os = new DataOutputStream(conn.getOutputStream());
		    os.writeBytes(postData);
		    os.flush();
		    os.close();
		    InputStream inputStream = conn.getInputStream();
			String encoding = conn.getContentEncoding();
			InputStream in;
			if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
				in = new GZIPInputStream(inputStream);
			} else {
				in = inputStream;
			}
			return in;
		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			// Before rethrowing, it closes the error stream and disconnects so the failed
			// connection is released.
			if (conn != null) {
				InputStream err = conn.getErrorStream();
				if (err != null) {
					try {
						err.close();
					} catch (IOException ignored) {
					}
				}
				conn.disconnect();
			}
			throw e;
		} 
	}
	
	/**
	 * Posts the device identity (phone-state identifier and Build.MODEL) with fixed flags, adding
	 * pvtkey only when non-empty. Every IOException, including the certificate one, is rethrown as
	 * "No Internet Connection".
	 */
	private InputStream postAccountRequest(String servUrl, String username,
			String password, String pvtKey) throws IOException {

		try {

			String identifier = Utility.getPhoneState(requireActivity().getApplicationContext());
			String name = Build.MODEL;
			String postData = "uid=" + URLEncoder.encode(username, "UTF-8") + "&pwd="
					+ URLEncoder.encode(password, "UTF-8") + "&Type="
					+ URLEncoder.encode("android", "UTF-8") + "&Identifier="
					+ URLEncoder.encode(identifier, "UTF-8") + "&Name="
					+ URLEncoder.encode(name, "UTF-8") + "&calendar="
					+ URLEncoder.encode("yes", "UTF-8") + "&android_folders="+URLEncoder.encode("yes", "UTF-8");
			if (!pvtKey.equals(""))
				postData += "&pvtkey=" + URLEncoder.encode(pvtKey, "UTF-8");
			HttpsURLConnection conn = (HttpsURLConnection)new URL(servUrl).openConnection();
			try {
				conn.setSSLSocketFactory(Utility.createPingSocketFactory(requireActivity().getApplicationContext()));
			} catch (CertificateException e) {				
				throw new IOException(requireActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {				
				throw new IOException(requireActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {				
				throw new IOException(requireActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyManagementException e) {				
				throw new IOException(requireActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}
		    conn.setRequestMethod("POST");  
		    conn.setRequestProperty("Accept-Encoding", "gzip");
		    conn.setUseCaches(false);
		    conn.setDoInput(true);
		    conn.setDoOutput(true);
		    DataOutputStream os = new DataOutputStream(conn.getOutputStream());
		    os.writeBytes(postData);
		    os.flush();
		    os.close();
		    // Read before getInputStream, so restoreStatus is updated even when the body read
		    // later fails.
		    restoreStatus=conn.getHeaderField("RESTORE_STATUS");
		    if(restoreStatus==null)
		    	restoreStatus="";
		    InputStream inputStream = conn.getInputStream();
			String encoding = conn.getContentEncoding();
			InputStream in;
			if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
				in = new GZIPInputStream(inputStream);
			} else {
				in = inputStream;
			}
			return in;
		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			throw new IOException("No Internet Connection");
		} 
	}

	/**
	 * Returns "SUCCESS", an error text for the caller to show, or "" when the server reports an
	 * ERROR. In the ERROR case the dialog closes without a message.
	 */
	private String configureAccount(String pkey)
	{
		String lStatus = "";
		SharedPreferences preferences = AppPreferences.getPreferences();
		serverName = preferences.getString("servername", serverName);
		
		String methodName="";
		String servUrl = "https://"+serverName;
		if(!configStatus.equalsIgnoreCase("set"))
		{
			methodName="/sc/evs/configureAccount";
			servUrl=servUrl+methodName;
		}
		else {
			methodName="/sc/evs/validatePvtKey";
			servUrl=servUrl+methodName;
		}

		username = preferences.getString("username", username);
		password = preferences.getString("password", password);		
		String encPassword = pkey;
		
		// An empty key gives "default" and "abcdef" gives "private"; onClick never passes an empty
		// key, so this path always sends pvtkey.
		encType = encPassword.equalsIgnoreCase("") ? "default" : "private";
	
		try {	
			responseStream = postConfigRequest(servUrl,username, password, encType, encPassword);
			int read;
			byte[] buf = new byte[1024];
			responseBuffer = new ByteArrayOutputStream();
			// Copies 1024-byte chunks until read returns -1, so a response of any size is buffered
			// whole before it is decoded as UTF-8.
			while ((read = responseStream.read(buf)) >= 0) {
				responseBuffer.write(buf, 0, read);
			}
			byte[] byteArray = responseBuffer.toByteArray();
			responseText = new String(byteArray, "UTF-8");
			if (responseText.trim().equals("")) {
				lStatus = "Server not responding";
			}
			else {
				responseParser = new XmlResponseHandler(8,
						requireActivity().getApplicationContext());
				responseParser.parseString(responseText);
				parseResult = responseParser.getResult();
				if (parseResult.equals("SUCCESS")) {
					SharedPreferences.Editor editor = AppPreferences.getPreferences().edit();
					editor.putString("configstatus", "set");
					editor.putString("configtype", "private");
					editor.putBoolean("isbackup", false);
					editor.putBoolean("isbackupallfrag", false);
					editor.commit();
					Utility.saveEncryptedPassword(
							requireActivity().getApplicationContext(), encPassword);
					lStatus = parseResult;
					// The device-list status is not checked; this method's result is already
					// "SUCCESS" at this point.
					loadDeviceList();
				} else if (parseResult.equalsIgnoreCase("ERROR")) {
					parseResult = responseParser.getErrorMessage();
					// When the error text contains INVALID SERVER ADDRESS, it starts a background
					// lookup of the server address; the status stays "".
					if (!(parseResult.indexOf("INVALID SERVER ADDRESS") == -1)) {
						refreshCredentials();
					}
				}
				else if (parseResult.equalsIgnoreCase("error")) {
					lStatus = "Enter a valid encryption key";
				}

			}
		} catch (ClientProtocolException e) {
			// A non-empty string other than "SUCCESS" is shown by the caller before it cancels the dialog.
			lStatus = "Protocol not working(401 Unauthorised.) ";
		}
		catch (IOException e) {
			String certMessage = requireActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception);
			// Only the exact certificate message survives as-is; any other IOException is reported
			// as a lost connection.
			lStatus = certMessage.equals(e.getMessage()) ? certMessage : "No Internet Connection";
		} catch (Exception ex) {
			lStatus = "Operation failed.Try again.";
		} 

		finally {
			// If the request failed before a stream or buffer existed, close throws and the catch
			// discards it.
			try {
				responseStream.close();
				responseBuffer.close();
			} catch (Exception e) {

			}
		}

		return lStatus;
	}
	
	/**
	 * Fetches the account's device list with the stored credentials and the decrypted stored key.
	 * It parses the list against this device's identifier and model, then puts it in
	 * DeviceListCache and saves it as JSON under "devicelist". It returns "SUCCESS", "ERROR" when
	 * RESTORE_STATUS was set, "" for an invalid server address, or an error text.
	 */
	private String loadDeviceList()
	{
				String identifier = Utility.getPhoneState(requireActivity().getApplicationContext());
				String model = Build.MODEL;
				
			    String lStatus = "";
				final SharedPreferences preferences = AppPreferences.getPreferences();
				String username = preferences.getString("username", "");
				String password = preferences.getString("password", "");
				String userServerName = preferences.getString("servername", "");
				String pwd=preferences.getString("encpassword", "");
				// The stored key is kept encrypted, so it is decrypted only when present; an empty
				// value is sent as "", and postAccountRequest then omits pvtkey.
				if(pwd!=null && !pwd.equalsIgnoreCase(""))
					pwd=Utility.decryptPassword(
							requireActivity().getApplicationContext(),pwd);
				String requestUrl = "https://" + userServerName + "/newibackup/appjsp/EVSLiteGetXml_async.jsp";
				
				InputStream in = null;		
				String strResponse;		
				
				ByteArrayOutputStream byteStream = null;
				
				try {
					in = postAccountRequest(requestUrl, username, password, pwd);
					
					byteStream = new ByteArrayOutputStream();
					int read;
					byte[] buf = new byte[1024];
					while ((read = in.read(buf)) >= 0) {
						byteStream.write(buf, 0, read);
					}

					byte[] byteArray = byteStream.toByteArray();
					strResponse = new String(byteArray, "UTF-8");

					if (strResponse.trim().equals("")) {
						lStatus = "Server not responding";
					} else {
						// The invalid-server check comes first, so that response never reaches the
						// parser even when RESTORE_STATUS is set.
						if (strResponse.indexOf("INVALID SERVER ADDRESS") != -1) {
							refreshCredentials();
						}
						else if(!restoreStatus.equals(""))
						{
							lStatus="ERROR";
						}else {
							lStatus = "SUCCESS";
								
							DeviceListParser parser = new DeviceListParser();
							parser.parse(strResponse, identifier, model);
							
							if (parser.getIdentifiers() == null)
								new ArrayList<>();

							ArrayList<Hashtable<String, String>> devices = parser
									.getDevices();
							// A missing list is replaced with an empty one so the cache never
							// receives null.
							if (devices == null)
								devices = new ArrayList<Hashtable<String, String>>();

							DeviceListCache.setDevices(devices);

							saveDeviceList(parser.toJson());
						}
					}
				} catch (ClientProtocolException e) {
					lStatus = "Protocol not working(401 Unauthorised.) ";
				}
				catch (IOException e) {
					lStatus = "No Internet Connection";
				} catch (Exception ex) {
					lStatus = "Operation failed.Try again.";
				} finally {
					try {
						in.close();
						byteStream.close();
					} catch (Exception e) {

					}
				}
				return lStatus;
			}

	/**
	 * Starts a separate thread that asks AccountLoginHelper for the server address with the stored
	 * credentials. The application context is captured up front so the thread never calls
	 * requireActivity.
	 */
	private void refreshCredentials() {
		final Context appContext = requireActivity().getApplicationContext();
		Runnable r = new Runnable() {
			@Override
			public void run() {
				SharedPreferences preferences = AppPreferences.getPreferences();
				String userName = preferences.getString("username", "");
				String passWord = preferences.getString("password", "");
				AccountLoginHelper.fetchServerAddress(userName, passWord, appContext);
			}
		};
		new Thread(r).start();
	}

	/**
	 * Runs when the task finishes: it closes the progress dialog and acts on the task's status.
	 */
	private void onKeySetupFinished() {
		dismissProgressDialog();
		String lStatus = validationTask.getResult();
		Intent lIntent = null;

		Bundle lBundle = getArguments();
		if (lStatus.equalsIgnoreCase("SUCCESS")) {

			// Cleared first so onDestroy does not show the info dialog after a successful setup.
			shouldShowDialog = false;
			getDialog().cancel();

			if (lBundle == null) {
				lIntent = new Intent(requireActivity().getApplicationContext(),
						BackupallActivtiy.class);
			} else {
				String shareId = lBundle.getString("shareid");
				boolean isInstant = lBundle.getBoolean("isfrombrowser");
				// A non-empty share id ends the flow here with the dialog closed and no activity
				// started; otherwise, as with no arguments at all, BackupallActivtiy opens.
				if (shareId != null && !shareId.isEmpty()) {
					return;
				} else {
					lIntent = new Intent(requireActivity().getApplicationContext(),
							BackupallActivtiy.class);
				}
			}
			lIntent.putExtra("isfromsignup", true);
			startActivity(lIntent);
		}
		else
		{
			// A non-empty message tells why the setup failed before the dialog closes.
			if (!lStatus.equals(""))
				Toast.makeText(requireActivity().getApplicationContext(), lStatus,
						Toast.LENGTH_SHORT).show();
			// getDialog is null in embedded mode, so cancel is only called when a dialog exists.
			if (getDialog() != null)
			getDialog().cancel();
		}

	}

	/**
	 * Uses the activity's support fragment manager under the tag "dialog"; onDestroy calls this,
	 * so the activity must still be reachable.
	 */
	private void showInfoDialog() {
		EncryptionFragment newFragment = new EncryptionFragment();
		newFragment.show(requireActivity().getSupportFragmentManager(),
				"dialog");
	}

	private void saveDeviceList(String raw) {
		SharedPreferences prefs = AppPreferences.getPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("devicelist", raw);
		// Uses apply, an asynchronous write, unlike the commit calls used for the configuration
		// keys.
		editor.apply();
	}
	
	/**
	 * Finds the fragment tagged "dialog" in the parent manager and dismisses it only while its
	 * dialog is showing. Any exception, such as a lookup after state loss, is discarded.
	 */
	public void dismissProgressDialog() {
		try {
			androidx.fragment.app.DialogFragment progressFragment = (androidx.fragment.app.DialogFragment) getParentFragmentManager()
					.findFragmentByTag("dialog");
			if (progressFragment != null
					&& progressFragment.getDialog() != null
					&& progressFragment
							.getDialog().isShowing()) {
				progressFragment.dismiss();
			}
		} catch (Exception e) {
		}
	}
	
	void showProgressDialog(int dialogId) {
		DialogFragmentHandler newFragment = new DialogFragmentHandler(dialogId);
		newFragment.show(getParentFragmentManager(), "dialog");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The raw, untrimmed text goes into the static fields rather than outState;
		// onActivityCreated puts it back.
		savedKey = keyEditText
				.getText().toString();
		savedConfirmKey = confirmEditText.getText()
				.toString();

		super.onSaveInstanceState(outState);
	}
}
