/*
 * Runs the encryption-setup dialog for a backup account. The user either takes default encryption
 * or moves on to PrivEncryptionDialog. For the default choice, EncTask calls configureAccount on a
 * worker thread. configureAccount POSTs the credentials stored in "IBackupPrefFile" to the
 * configured server, parses the XML reply, saves the configuration on SUCCESS and then refreshes
 * the device list through getPrivateXMLFromServer. When the task ends, onEncDefaultTaskCompleted
 * dismisses the progress dialog and may open BackupallActivtiy. onCancel clears an unfinished
 * configuration from the preferences. The network helpers open HTTPS POST connections and hand
 * back a stream, which their callers read fully before they close it.
 */
package com.dordero.android.ibackup.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import app.backup.BackgroundTask;
import com.dordero.android.ibackup.activity.util.ContactParser;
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
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the click listener for both encryption buttons, so onClick tells them apart by view
 * id.
 */
public class SetEncryptionDialog extends BaseFragment
		implements OnClickListener {
	/**
	 * Response stream of configureAccount; it is a field so that its catch and finally blocks can
	 * close it.
	 */
	private InputStream in;
	private ByteArrayOutputStream bout;
	HttpsURLConnection httpConn;
	private XMLParser parser;
	private String strResponse;
	private String strStatus;
	private SharedPreferences settings;
	private String strUsername = "";
	private String strPassword = "";
	private String encType = "";
	private String strEvsServerName;
	/**
	 * Kept so that onEncDefaultTaskCompleted can read the status string that the task computed.
	 */
	EncTask enctask;
	String strErrorMessage = "";
	private View oView;
	ProgressDialog myProgressDialog;
	Dialog myStatusDialog = null;
	String encPassword = "";
	String strValue = "";

	/**
	 * Set only by the private-encryption button, so onCancel knows to keep the stored username and
	 * password.
	 */
	boolean privateEncClicked = false;

	/**
	 * Created in onCreateView, so that method must run before any click starts EncTask;
	 * configureAccount commits through this same editor.
	 */
	private SharedPreferences.Editor editor;
	/**
	 * Written by OpenHttpConnectionForPrivateXML from a response header and read afterwards by
	 * getPrivateXMLFromServer; any non-empty value turns that result into "ERROR".
	 */
	String strRestoreStatus = "";
	/**
	 * Id handed to DialogFragmentHandler for the progress dialog that EncTask shows.
	 */
	private static final int DIALOG_ENCRYPTION = 7;
	/**
	 * Code given to XMLParser when it parses the configureAccount reply.
	 */
	private static final int ACTIVITY_MANAGE_SERVICE_CODE = 8;
	RelativeLayout mainLayout;
	ScrollView mainScrollView;
	int ido;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.custom_Theme_Dailog);
		// Keeps this fragment instance across configuration changes, which also keeps EncTask and
		// its fragment reference valid while the request runs.
		setRetainInstance(true);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		editor = getActivity().getSharedPreferences("IBackupPrefFile",
				getActivity().MODE_PRIVATE).edit();

		oView = inflater.inflate(R.layout.encryption, container, false);
		if (getDialog() != null) {
			// Back press can still cancel the dialog and so reach onCancel, while a touch outside
			// does not.
			getDialog().setCancelable(true);
			getDialog().setCanceledOnTouchOutside(false);
		}
		Button btndefault = (Button) oView.findViewById(R.id.id_default_enc);
		Button btnprivate = (Button) oView.findViewById(R.id.id_private_enc);
		btndefault.setOnClickListener(this);
		btnprivate.setOnClickListener(this);

		return oView;
	}

	public void onClick(View v) {
		// A single empty string becomes pvtkey in configureAccount, which makes it pick the
		// "default" encryption type.
		String sArr[] = { "" };
		switch (v.getId()) {
		case R.id.id_default_enc:
			// These values are only staged. They reach the preferences when configureAccount
			// commits the same editor after a SUCCESS reply.
			editor.putString("configstatus", "set");
			editor.putString("configtype", "default");
			enctask = new EncTask(this);
			// On Ice Cream Sandwich and later the task goes to BackgroundTask's thread-pool
			// executor; older releases use execute.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				enctask.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR, sArr);
			} else {
				enctask.execute(sArr);
			}

			break;

		case R.id.id_private_enc:
			// The flag must be set before cancel(), because cancel() triggers onCancel, which
			// reads it to decide whether to keep the credentials.
			privateEncClicked = true;
			getDialog().cancel();

			PrivEncryptionDialog myDialog = new PrivEncryptionDialog();
			// Forwards the same arguments, such as "shareid", so the private flow handles the rest
			// in the same way.
			myDialog.setArguments(getArguments());
			myDialog.show(getFragmentManager(), "dialog");
			break;
		}

	}

	/**
	 * Shows the progress dialog, runs configureAccount off the UI thread and reports back to the
	 * fragment when it is done.
	 */
	private class EncTask extends BackgroundTask<String, Void, Void> {

		private String strResult = "";
		private SetEncryptionDialog oTitlesFragment;
		/**
		 * Records that the work finished, so that setActivity can still deliver the result to a
		 * fragment attached later.
		 */
		private boolean completed;

		private EncTask(SetEncryptionDialog titlesFragment) {

			oTitlesFragment = titlesFragment;
		}

		private void setActivity(SetEncryptionDialog titlesFragment) {
			oTitlesFragment = titlesFragment;
			if (completed) {
				notifyActivityTaskCompleted();
			}
		}

		public String getResult() {
			return strResult;
		}

		@Override
		protected void onPreExecute() {

			// Uses the fragment-manager tag "dialog", which removedialog later looks up to dismiss
			// it.
			showDialog(DIALOG_ENCRYPTION);
		}

		@Override
		protected Void doInBackground(String... sText) {
			// sText[0] is the private key; the default button passes "".
			strResult = configureAccount(sText[0]);
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {

			// Set before notifying, so that a later setActivity call repeats the notification.
			completed = true;
			notifyActivityTaskCompleted();
		}

		private void notifyActivityTaskCompleted() {

			if (null != oTitlesFragment) {
				oTitlesFragment.onEncDefaultTaskCompleted();
			}
		}
	}

	/**
	 * Returns "SUCCESS" or a readable error message. It returns "" when the reply is neither
	 * SUCCESS, "error" nor an invalid-server notice, and onEncDefaultTaskCompleted treats that
	 * like any other failure.
	 */
	private String configureAccount(String pvtkey) {

		String Statusok = "";
		settings = getActivity().getSharedPreferences("IBackupPrefFile",
				Context.MODE_PRIVATE);
		strEvsServerName = settings.getString("servername", "");
		String strurl = "https://" + strEvsServerName
				+ "/sc/evs/configureAccount";
		strUsername = settings.getString("username", strUsername);
		strPassword = settings.getString("password", strPassword);

		// An empty key selects "default" and any other key selects "private"; for example "" gives
		// default and "abc" gives private.
		if (pvtkey.equalsIgnoreCase("")) {
			encType = "default";
		} else {
			encType = "private";
		}
		try {

			in = OpenHttpConnectionForEncConfig(strurl, strUsername,
					strPassword, encType, pvtkey);
			bout = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int read;

			// Reads up to 1024 bytes per pass until read() returns -1, collecting the whole reply
			// before decoding it as UTF-8.
			while (true) {

				read = in.read(buffer);
				if (read < 0)
					break;
				bout.write(buffer, 0, read);
			}
			byte[] response;
			response = bout.toByteArray();
			strStatus = new String(response, "UTF-8");

			// A reply that is empty or only whitespace is reported as an unresponsive server, and
			// no parsing is attempted.
			if (strStatus.trim().equals("")) {
				Statusok = "Server not responding";
			} else {

				parser = new XMLParser(ACTIVITY_MANAGE_SERVICE_CODE,
						getActivity().getApplicationContext());
				parser.parseDocument(strStatus);
				strResponse = parser.getResponse();

				// The match is exact and case-sensitive here, while onEncDefaultTaskCompleted
				// later compares case-insensitively.
				if (strResponse.equals("SUCCESS")) {
					editor.putString("configstatus", "set");
					editor.putString("configtype", encType);
					editor.putBoolean("isbackup", false);
					editor.putBoolean("isbackupallfrag", false);
					editor.commit();
					// Saves the key through Utility; for default encryption that is the empty
					// string.
					Utility.setEncryptedPvtKey(
							getActivity().getApplicationContext(), pvtkey);
					Statusok = strResponse;
					// Runs synchronously on this worker thread and discards its status string.
					// Only its side effects on DeviceList and the "devicelist" preference remain.
					getPrivateXMLFromServer();
					Runnable runnable = new Runnable() {
						public void run() {
							LinkDevice();
						}
					};

					new Thread(runnable).start();

				} else if (strResponse.indexOf("INVALID SERVER ADDRESS") != -1) {
					// Starts a server-address lookup on another thread and does not wait for it,
					// so Statusok stays "".
					getServerThreadCall();

				} else if (strResponse.equalsIgnoreCase("error")) {
					Statusok = "Encryption Key is invalid";
				}
			}
		} catch (ClientProtocolException e) {
			// Apache's ClientProtocolException extends IOException, so this catch must come before
			// the IOException catch below it.
			Statusok = "Protocol not working(401 Unauthorised.) ";
			try {
				in.close();
				bout.close();
				httpConn = null;
			} catch (Exception e1) {
			}
		} catch (IOException e) {
			Statusok = "No Internet Connection";
			try {
				in.close();
				bout.close();
				httpConn = null;
			} catch (Exception e1) {
			}
		} catch (Exception e) {
			Statusok = "Operation failed.Try again.";
			try {
				in.close();
				bout.close();
				httpConn = null;
			} catch (Exception e1) {
			}
		} finally {
			try {
				// Close failures are ignored, so the status chosen above is the one returned.
				in.close();
				bout.close();
				httpConn = null;
			} catch (Exception e) {
			}
		}
		return Statusok;

	}

	/**
	 * Sends a URL-encoded form by POST and returns the response body, unzipping it when the server
	 * reports gzip. Every failure reaches the caller as an IOException.
	 */
	private InputStream OpenHttpConnectionForEncConfig(String urlString,
			String uid, String pwd, String enctype, String encPassword)
			throws IOException {
		InputStream in = null;
		HttpsURLConnection httpConn;
		DataOutputStream out;
		String param;
		SSLSocketFactory sc = null;
		try {
			// Each value is form-encoded; for example the uid "a b&c" is sent as "a+b%26c", so the
			// separators stay unambiguous.
			param = "uid=" + URLEncoder.encode(uid, "UTF-8") + "&pwd="
					+ URLEncoder.encode(pwd, "UTF-8") + "&enctype="
					+ URLEncoder.encode(enctype, "UTF-8");

			// The pvtkey field is added only for "private", so the default request never carries a
			// key.
			if (enctype.equalsIgnoreCase("private")) {
				param = param + "&pvtkey="
						+ URLEncoder.encode(encPassword, "UTF-8");
			}

			URL url = new URL(urlString);
			httpConn = (HttpsURLConnection) url.openConnection();

			try {
				// The socket factory must be set before the connection is used. Certificate and
				// key-store errors become an IOException carrying client_certificate_exception.
				sc = Utility.getSSLSocketFactory_Certificate(getActivity()
						.getApplicationContext());

				httpConn.setSSLSocketFactory(sc);

			} catch (CertificateException ce) {

				throw new IOException(getActivity().getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException alge) {
				throw new IOException(getActivity().getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyStoreException kse) {
				throw new IOException(getActivity().getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyManagementException kme) {
				throw new IOException(getActivity().getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			}
			// The form body is written and closed before getInputStream, which sends the request
			// and waits for the reply.
			httpConn.setRequestMethod("POST");
			httpConn.setRequestProperty("Accept-Encoding", "gzip");
			httpConn.setUseCaches(false);
			httpConn.setDoInput(true);
			httpConn.setDoOutput(true);

			out = new DataOutputStream(httpConn.getOutputStream());
			out.writeBytes(param);
			out.flush();
			out.close();

			InputStream i = httpConn.getInputStream();
			String encoding = httpConn.getContentEncoding();
			// Only an explicit gzip Content-Encoding wraps the stream; any other or missing header
			// returns the raw stream.
			if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
				in = new GZIPInputStream(i);
			} else {
				in = i;
			}
		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			// Every IOException, including the certificate one built above, is rethrown with the
			// same "No Internet Connection" message, which configureAccount shows unchanged.
			throw new IOException("No Internet Connection");
		}
		return in;
	}

	/**
	 * Called on the UI thread from onPostExecute.
	 */
	private void onEncDefaultTaskCompleted() {
		removedialog();
		String result = enctask.getResult();
		Bundle bunBundle = getArguments();

		// On success the dialog is cancelled first. onCancel then finds configstatus already
		// committed as "set" and clears nothing.
		if (result.equalsIgnoreCase("SUCCESS")) {
			getDialog().cancel();
			// No arguments means a plain signup flow, so BackupallActivtiy opens with the
			// "isfromsignup" flag.
			if (bunBundle == null) {
				Intent nextscreen = new Intent(getActivity()
						.getApplicationContext(), BackupallActivtiy.class);
				nextscreen.putExtra("isfromsignup", true);
				startActivity(nextscreen);
			} else {
				String strShareId = bunBundle.getString("shareid");
				boolean isFrombrowser = bunBundle.getBoolean("isfrombrowser");
				// When a non-empty "shareid" argument is present, only the dialog closes and no
				// screen is started.
				if (strShareId == null || strShareId.isEmpty()) {
					Intent nextscreen = new Intent(getActivity()
							.getApplicationContext(), BackupallActivtiy.class);
					nextscreen.putExtra("isfromsignup", true);
					startActivity(nextscreen);
				}
			}
		} else {
			Toast.makeText(getActivity().getApplicationContext(), "Error",
					Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Shows the progress dialog under the tag "dialog", which is the tag removedialog searches
	 * for.
	 */
	void showDialog(int oId) {
		DialogFragmentHandler myDialog = new DialogFragmentHandler(oId);
		myDialog.show(getFragmentManager(), "dialog");
	}

	/**
	 * Dismisses the DialogFragment that the manager finds under the tag "dialog"; if none is
	 * found, it does nothing.
	 */
	public void removedialog() {
		DialogFragment prev = (DialogFragment) getFragmentManager()
				.findFragmentByTag("dialog");
		if (prev != null) {
			prev.dismiss();
		}
	}

	/**
	 * Same lookup and dismissal as removedialog.
	 */
	public void removeprivatedialog() {
		DialogFragment prev = (DialogFragment) getFragmentManager()
				.findFragmentByTag("dialog");
		if (prev != null) {
			prev.dismiss();
		}
	}

	/**
	 * Reads the stored credentials and passes them to HttpUtils.getServerAddress on a new thread;
	 * the caller continues without a result.
	 */
	private void getServerThreadCall() {
		Runnable runnable = new Runnable() {
			public void run() {

				SharedPreferences settings = getActivity()
						.getSharedPreferences("IBackupPrefFile",
								getActivity().MODE_PRIVATE);
				String strUserId = settings.getString("username", "");
				String strPassword = settings.getString("password", "");
				HttpUtils.getServerAddress(strUserId, strPassword, getActivity()
						.getApplicationContext());
			}
		};
		new Thread(runnable).start();

	}

	/**
	 * Worked case: default is chosen and the server replies "error". The staged configstatus is
	 * never committed, so the check below sees no "set" and clears the configuration.
	 */
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		SharedPreferences settings = getActivity()
				.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
		String strEncStatus = settings.getString("configstatus", "");
		if (!strEncStatus.equalsIgnoreCase("set")) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("configstatus", "");
			editor.putString("configtype", "");
			editor.putString("encpassword", "");
			// When the user has moved to the private dialog, the credentials stay, because that
			// flow still needs them.
			if (!privateEncClicked) {
				editor.putString("username", "");
				editor.putString("password", "");

			}
			editor.commit();

		}

	}

	@Override
	public void onDestroy() {

		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		// With the instance retained, clearing the dismiss message stops the dialog from being
		// dismissed when its view is torn down on a configuration change.
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();
	}

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return super.onCreateDialog(savedInstanceState);

	}

	/**
	 * Fetches this account's device list and returns "SUCCESS", "ERROR" or an error message. The
	 * parsed list goes to DeviceList and to the "devicelist" preference.
	 */
	private String getPrivateXMLFromServer() {
		String Statusok = "";
		String strDeviceUniqueID = Utility
				.getDeviceID(getActivity().getApplicationContext());
		String strDeviceName = android.os.Build.MODEL;

		InputStream in = null;
		SharedPreferences settings = getActivity()
				.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
		String strUsername = settings.getString("username", "");
		String strPassword = settings.getString("password", "");
		String strEvsServerName = settings.getString("servername", "");

		String encPassword = settings.getString("encpassword", "");

		// The stored key is decrypted through Utility before it is sent. An empty value means no
		// key, so the request then carries no pvtkey field.
		if (encPassword != null && !encPassword.equalsIgnoreCase("")) {
			encPassword = Utility.getDecryptedPvtKey(getActivity()
					.getApplicationContext(), encPassword);
		}
		String strurl = "https://" + strEvsServerName
				+ "/newibackup/appjsp/EVSLiteGetXml_async.jsp";
		ByteArrayOutputStream bout = null;
		try {

			in = OpenHttpConnectionForPrivateXML(strurl, strUsername,
					strPassword, encPassword);
			bout = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int read;

			while (true) {

				read = in.read(buffer);
				if (read < 0)
					break;
				bout.write(buffer, 0, read);
			}
			byte[] response;
			response = bout.toByteArray();
			String strStatus = new String(response, "UTF-8");

			if (strStatus.trim().equals("")) {
				Statusok = "Server not responding";
			} else if (strStatus.indexOf("INVALID SERVER ADDRESS") != -1) {
				getServerThreadCall();
			} else {
				// strRestoreStatus was filled during the connection call above. A non-empty header
				// gives "ERROR" and leaves the device list untouched.
				if (!strRestoreStatus.equals("")) {
					Statusok = "ERROR";
				} else {
					Statusok = "SUCCESS";
					ContactParser oParser = new ContactParser();
					oParser.parseDocument(strStatus, strDeviceUniqueID,
							strDeviceName);

					ArrayList<String> strDeviceIDList = oParser
							.getDeviceIDList();

					if (strDeviceIDList == null)
						strDeviceIDList = new ArrayList<String>();

					ArrayList<Hashtable<String, String>> strDeviceList = oParser
							.getDeviceList();

					// A null list from the parser becomes an empty list, so DeviceList never
					// receives null from this path.
					if (strDeviceList == null)
						strDeviceList = new ArrayList<Hashtable<String, String>>();

					DeviceList.setDeviceList(strDeviceList);
					storeDeviceListInPreferences(oParser.getDevicesList());
				}
			}
		} catch (ClientProtocolException e) {
			Statusok = "Protocol not working(401 Unauthorised.) ";
			try {
				in.close();
				bout.close();
			} catch (Exception e1) {
			}

		} catch (IOException e) {
			Statusok = "No Internet Connection";
			try {
				in.close();
				bout.close();
			} catch (Exception e1) {
			}

		} catch (Exception e) {
			Statusok = "Operation failed.Try again.";
			try {
				in.close();
				bout.close();
			} catch (Exception e1) {
			}
		} finally {
			try {
				in.close();
				bout.close();
			} catch (Exception e) {
			}
		}
		return Statusok;

	}

	/**
	 * Same POST and gzip handling as the encryption request, with device fields added. It also
	 * saves the RESTORE_STATUS response header into strRestoreStatus.
	 */
	private InputStream OpenHttpConnectionForPrivateXML(String urlString,
			String uid, String pwd, String strEncPassword) throws IOException {
		InputStream in = null;
		DataOutputStream out;
		String param;
		SSLSocketFactory sc = null;
		String strDeviceUniqueID = Utility
				.getDeviceID(getActivity().getApplicationContext());
		String strDeviceName = android.os.Build.MODEL;

		try {
			param = "uid=" + URLEncoder.encode(uid, "UTF-8") + "&pwd="
					+ URLEncoder.encode(pwd, "UTF-8") + "&Type="
					+ URLEncoder.encode("android", "UTF-8") + "&Identifier="
					+ URLEncoder.encode(strDeviceUniqueID, "UTF-8") + "&Name="
					+ URLEncoder.encode(strDeviceName, "UTF-8") + "&calendar="
					+ URLEncoder.encode("yes", "UTF-8") + "&android_folders="
					+ URLEncoder.encode("yes", "UTF-8");

			// A key is appended only when non-empty, which matches the empty value
			// getPrivateXMLFromServer uses for no key.
			if (!strEncPassword.equals("")) {
				param = param + "&pvtkey="
						+ URLEncoder.encode(strEncPassword, "UTF-8");
			}

			URL url = new URL(urlString);
			HttpsURLConnection httpConn = (HttpsURLConnection) url
					.openConnection();

			try {
				sc = Utility.getSSLSocketFactory_Certificate(getActivity()
						.getApplicationContext());

				httpConn.setSSLSocketFactory(sc);

			} catch (CertificateException ce) {
				throw new IOException(getActivity().getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException alge) {
				throw new IOException(getActivity().getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyStoreException kse) {
				throw new IOException(getActivity().getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyManagementException kme) {
				throw new IOException(getActivity().getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			}
			httpConn.setRequestMethod("POST");
			httpConn.setRequestProperty("Accept-Encoding", "gzip");
			httpConn.setUseCaches(false);
			httpConn.setDoInput(true);
			httpConn.setDoOutput(true);

			out = new DataOutputStream(httpConn.getOutputStream());
			out.writeBytes(param);
			out.flush();
			out.close();
			// A missing header is stored as "", so the caller's empty check treats it as no
			// restore status.
			strRestoreStatus = httpConn.getHeaderField("RESTORE_STATUS");
			if (strRestoreStatus == null)
				strRestoreStatus = "";
			InputStream i = httpConn.getInputStream();
			String encoding = httpConn.getContentEncoding();
			if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
				in = new GZIPInputStream(i);
			} else {
				in = i;
			}
		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			throw new IOException("No Internet Connection");
		}
		return in;
	}

	/**
	 * Uses commit, so the write finishes before the method returns on the calling worker thread.
	 */
	private void storeDeviceListInPreferences(String strDevicesList) {
		SharedPreferences settings = getActivity()
				.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("devicelist", strDevicesList);
		editor.commit();
	}

	private String LinkDevice() {
		String strStatus = "";
		SharedPreferences settings = getActivity()
				.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
		String strUsername = settings.getString("username", "");
		String strPassword = settings.getString("password", "");
		String strEncPassword = settings.getString("encpassword", "");

		return strStatus;
	}

	/**
	 * Posts device details to the given URL. Unlike the other helpers, it keeps the connection's
	 * default SSL socket factory.
	 */
	private InputStream OpenHttpConnectionForLinkUnlink(String urlString,
			String uid, String pwd, String strIdentifier) throws IOException {
		InputStream in = null;

		DataOutputStream out;
		String param;
		try {
			param = "username=" + URLEncoder.encode(uid, "UTF-8") + "&"
					+ "password=" + URLEncoder.encode(pwd, "UTF-8") + "&"
					+ "device_name="
					+ URLEncoder.encode(android.os.Build.MODEL, "UTF-8") + "&"
					+ "device_id=" + URLEncoder.encode(strIdentifier, "UTF-8")
					+ "&" + "device_type="
					+ URLEncoder.encode("5", "UTF-8") + "&app_type="
					+ URLEncoder.encode("I", "UTF-8");

			URL url = new URL(urlString);
			HttpsURLConnection httpConn = (HttpsURLConnection) url
					.openConnection();
			httpConn.setRequestMethod("POST");
			httpConn.setRequestProperty("Accept-Encoding", "gzip");
			httpConn.setUseCaches(false);
			httpConn.setDoInput(true);
			httpConn.setDoOutput(true);

			out = new DataOutputStream(httpConn.getOutputStream());
			out.writeBytes(param);
			out.flush();
			out.close();

			InputStream i = httpConn.getInputStream();
			String encoding = httpConn.getContentEncoding();
			if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
				in = new GZIPInputStream(i);
			} else {
				in = i;
			}
		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			throw new IOException("No Internet Connection");
		}
		return in;
	}

	/**
	 * Posts the login form to a fixed URL and returns the raw reply, or an error message if an
	 * exception is thrown.
	 */
	private String login1(String uname, String pswd) {
		String Statusok = "";

		String strDeviceUniqueID = Utility
				.getDeviceID(getActivity());

		InputStream in = null;
		ByteArrayOutputStream bout = null;
		String staticurl = "https://app.backupservice.example/newibackup/appjsp/IBLiteEVSLogin.jsp";
		try {
			in = OpenHttpConnectionForLogin(staticurl, uname, pswd,
					strDeviceUniqueID);
			bout = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int read;

			while (true) {

				read = in.read(buffer);
				if (read < 0)
					break;
				bout.write(buffer, 0, read);
			}
			byte[] aResponse = bout.toByteArray();
			String strResponse = new String(aResponse);
			// the raw server response is returned when parsing succeeds
			Statusok = strResponse;

			// A reply that is not valid JSON throws here and falls into the generic catch, which
			// yields "Operation failed.Try again."
			JSONObject jObj = new JSONObject(strResponse);
			if (jObj.getString("res").equalsIgnoreCase("SUCCESS")) {
				// The whole JSON reply is stored as "devicelist" whenever "res" is SUCCESS, even
				// when it has no "devices" key.
				storeDeviceListInPreferences(strResponse);
				ArrayList<Hashtable<String, String>> oList = new ArrayList<Hashtable<String, String>>();
				if (jObj.has("devices")) {
					JSONObject orderJson = jObj.getJSONObject("devices");
					JSONArray orderNames = orderJson.names();
					// Each key of the "devices" object becomes one table holding Name, Type,
					// ReferencingFolder and Identifier, all of which must be present.
					for (int j = 0; j < orderNames.length(); j++) {
						Hashtable<String, String> oTable = new Hashtable<String, String>();
						JSONObject oDevice = orderJson.getJSONObject(orderNames
								.getString(j));
						String strName = oDevice.getString("Name");
						String strType = oDevice.getString("Type");
						String strReferencingFolder = oDevice
								.getString("ReferencingFolder");
						String strIdentifier = oDevice.getString("Identifier");
						String strFBlastBackupDate = "";
						// BackupTime and FBStatus are read only for FACEBOOK entries and default
						// to "" when absent; other types get no such keys.
						if (strType.equalsIgnoreCase("FACEBOOK")) {
							if (oDevice.has("BackupTime")) {
								strFBlastBackupDate = oDevice
										.getString("BackupTime");
							}
						}
						String strFBStatus = "";
						if (strType.equalsIgnoreCase("FACEBOOK")) {
							if (oDevice.has("FBStatus")) {
								strFBStatus = oDevice.getString("FBStatus");
							}
						}

						oTable.put("Name", strName);
						oTable.put("Type", strType);
						oTable.put("ReferencingFolder", strReferencingFolder);
						oTable.put("Identifier", strIdentifier);
						if (strType.equalsIgnoreCase("FACEBOOK")) {
							oTable.put("BackupTime", strFBlastBackupDate);
							oTable.put("FBStatus", strFBStatus);
						}

						oList.add(oTable);

					}

					// DeviceList is replaced only when a "devices" object was present.
					DeviceList.setDeviceList(oList);

				}
			}

		} catch (ClientProtocolException e) {
			Statusok = "Protocol not working(401 Unauthorised.) ";
			try {
				in.close();
				bout.close();
			} catch (Exception e1) {
			}

		} catch (IOException e) {
			Statusok = "No Internet Connection";
			try {
				in.close();
				bout.close();
			} catch (Exception e1) {
			}

		} catch (Exception e) {
			e.getStackTrace();
			Statusok = "Operation failed.Try again.";
			try {
				in.close();
				bout.close();
			} catch (Exception e1) {
			}
		} finally {

			try {
				in.close();
				bout.close();
			} catch (Exception e) {
			}
		}

		return Statusok;
	}

	/**
	 * Same HTTPS POST and gzip handling as the encryption request, with login fields; every
	 * failure reaches the caller as "No Internet Connection".
	 */
	private InputStream OpenHttpConnectionForLogin(String urlString,
			String uid, String pwd, String strIdentifier) throws IOException {
		InputStream in = null;

		DataOutputStream out;
		String param;
		SSLSocketFactory sc = null;
		String strDeviceName = android.os.Build.MODEL;
		try {
			param = "username=" + URLEncoder.encode(uid, "UTF-8") + "&"
					+ "password=" + URLEncoder.encode(pwd, "UTF-8") + "&"
					+ "Identifier=" + URLEncoder.encode(strIdentifier, "UTF-8")
					+ "&" + "Type="
					+ URLEncoder.encode("android", "UTF-8") + "&" + "Name="
					+ URLEncoder.encode(strDeviceName, "UTF-8") + "&calendar="
					+ URLEncoder.encode("yes", "UTF-8") + "&"
					+ "android_folders="
					+ URLEncoder.encode("yes", "UTF-8");

			URL url = new URL(urlString);
			HttpsURLConnection httpConn = (HttpsURLConnection) url
					.openConnection();

			try {
				sc = Utility.getSSLSocketFactory_Certificate(getActivity()
						.getApplicationContext());

				httpConn.setSSLSocketFactory(sc);

			} catch (CertificateException ce) {

				throw new IOException(getActivity().getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException alge) {
				throw new IOException(getActivity().getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyStoreException kse) {
				throw new IOException(getActivity().getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyManagementException kme) {
				throw new IOException(getActivity().getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			}
			httpConn.setRequestMethod("POST");
			httpConn.setRequestProperty("Accept-Encoding", "gzip");
			httpConn.setUseCaches(false);
			httpConn.setDoInput(true);
			httpConn.setDoOutput(true);

			out = new DataOutputStream(httpConn.getOutputStream());
			out.writeBytes(param);
			out.flush();
			out.close();

			InputStream i = httpConn.getInputStream();
			String encoding = httpConn.getContentEncoding();
			if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
				in = new GZIPInputStream(i);
			} else {
				in = i;
			}
		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			throw new IOException("No Internet Connection");
		}
		return in;
	}

}
