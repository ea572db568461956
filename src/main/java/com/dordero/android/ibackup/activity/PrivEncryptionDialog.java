/*
 * A dialog fragment collects a private encryption key and its confirmation, checks them locally,
 * and then hands the key to EncTask, which runs configureAccount off the UI thread.
 * configureAccount posts the key to the server and parses the XML reply. On success it records the
 * configuration in the IBackupPrefFile preferences and then downloads and stores the device list.
 * The task result returns to onEncDefaultTaskCompleted on the UI thread. That method either opens
 * BackupallActivtiy or shows the error and closes the dialog. The static flag shouldShowEncDialog
 * decides whether onDestroy reopens SetEncryptionDialog, and the static key strings carry typed
 * text across recreation of the retained instance.
 */
package com.dordero.android.ibackup.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import app.backup.BackgroundTask;
import com.dordero.android.ibackup.activity.util.ClearableEditText;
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
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.client.ClientProtocolException;

public class PrivEncryptionDialog extends BaseFragment implements
		View.OnClickListener {

	private String strUsername = "";
	private String strPassword = "";
	private View oView;
	private InputStream in;
	private String strStatus;
	private ByteArrayOutputStream bout;
	/**
	 * Holds "private" for a non-empty key and "default" for an empty one; it is sent as the
	 * enctype parameter.
	 */
	private String encType = "";
	private XMLParser parser;
	private String strResponse;
	int ido;
	HttpsURLConnection httpConn;
	String strErrorMessage = "";
	Dialog myStatusDialog = null;
	String encPassword = "";
	String strValue = "";
	ProgressDialog myProgressDialog;
	String encPass = "";
	String encConfirmPass = "";
	EncTask enctask;
	ClearableEditText encValue = null;
	ClearableEditText confirmEncValue = null;
	Button defaultEncr = null;
	/**
	 * Holds the "configstatus" preference read in onCreateView; the value "set" makes
	 * configureAccount call validatePvtKey instead of configureAccount.
	 */
	String strEncStatus = "";
	/**
	 * Holds the RESTORE_STATUS response header, written by OpenHttpConnectionForPrivateXML and
	 * read right afterwards by getPrivateXMLFromServer; a missing header becomes "".
	 */
	String strRestoreStatus = "";
	public SharedPreferences settings;
	/**
	 * These are static so the typed text outlives the view hierarchy: onSaveInstanceState fills
	 * them, onActivityCreated writes them back, and onDestroy empties them.
	 */
	private static String enckey,confirmenckey;
	private String strEvsServerName;

	// for ScreenRotation
	private static boolean shouldShowEncDialog = true;
	RelativeLayout mainLayout;
	ScrollView mainScrollView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.custom_Theme_Dailog);

		// The instance is retained across configuration changes, so the EncTask reference and its
		// pending result survive rotation.
		setRetainInstance(true);
	}

	// for ScreenRotation

	@Override
	public void onSaveInstanceState(Bundle outState) {
	    enckey = encValue.getText().toString();
	    confirmenckey = confirmEncValue.getText().toString();
	    super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    // Runs after onCreateView has created fresh edit texts, so the saved key text is put back
	    // into the new views.
	    encValue.setText(enckey);
	    confirmEncValue.setText(confirmenckey);
	}



	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		shouldShowEncDialog = true;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// onDestroy runs before onDetach, so it still sees the flag as set by onAttach or
		// onCreateView, unless the success path has already cleared it.
		shouldShowEncDialog = false;
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		enckey = "";
	    confirmenckey = "";
		// The flag is still true when the user backs out or the server rejects the key, so the
		// setup dialog appears again; clearing it afterwards makes this happen once per instance.
		if(shouldShowEncDialog)
		{
			showEncDialog();
		}
		shouldShowEncDialog = false;
	}

	private void showEncDialog() {
		new SetEncryptionDialog().show(getActivity().getSupportFragmentManager(), "dialog");
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		SharedPreferences oPreferences = getActivity()
				.getSharedPreferences("IBackupPrefFile", 0);
		strEncStatus = oPreferences.getString("configstatus", "");
		// Re-arms the flag each time the view is built, including after rotation.
		shouldShowEncDialog = true;

		if (getDialog() != null) {
			getDialog().setTitle("Private Encryption");
			getDialog().setCancelable(true);
			getDialog().setCanceledOnTouchOutside(false);
		}

		oView = inflater.inflate(R.layout.privencryption, container, false);

		encValue = (ClearableEditText) oView.findViewById(R.id.editText1);
		confirmEncValue = (ClearableEditText) oView
				.findViewById(R.id.editText2);

		// Done / Enter on the confirm field acts like the confirm button
		confirmEncValue
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						boolean blnHandledEvent = false;

						// The soft keyboard's Done action usually arrives with a null event, while
						// a hardware Enter arrives as a key event; both branches route to the
						// confirm handler. defaultEncr is assigned below, but it is set by the
						// time the listener fires.
						if (event != null) {
							if (actionId == EditorInfo.IME_ACTION_DONE
									|| (event.getAction() == KeyEvent.ACTION_DOWN && event
											.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
								onClick(defaultEncr);
								blnHandledEvent = true;

							}
						} else if (actionId == EditorInfo.IME_ACTION_DONE) {
							onClick(defaultEncr);
							blnHandledEvent = true;

						}

						return blnHandledEvent;
					}

				});

		defaultEncr = (Button) oView.findViewById(R.id.confirm);
		defaultEncr.setOnClickListener(this);

		return oView;

	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.confirm) {

			// hide keyboard programmatically
			InputMethodManager imm = (InputMethodManager) encValue.getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(encValue.getApplicationWindowToken(), 0);

			// Both keys are trimmed, so "  abcdef  " counts as the 6-character key "abcdef".
			encPass = encValue.getText().toString().trim();
			encConfirmPass = confirmEncValue.getText().toString().trim();
			if (encPass.equals("")) {
				Toast.makeText(getActivity().getApplicationContext(),
						"Encryption Key cannot be blank", Toast.LENGTH_SHORT)
						.show();
			} else if (encPass.length() < 6 || encPass.length() > 255) {
				Toast.makeText(getActivity().getApplicationContext(),
						"Encryption key must be between 6 - 250 characters",
						Toast.LENGTH_SHORT).show();
			} else if (encConfirmPass.equals("")
					|| !encPass.equals(encConfirmPass)) {
				Toast.makeText(getActivity().getApplicationContext(),
						"Both encryption Keys do not match", Toast.LENGTH_SHORT)
						.show();
			} else {
				// Call the asyn task here
				String[] myTaskParams = { encPass };
				enctask = new EncTask(this);
				// From ICE_CREAM_SANDWICH on, the task is put on the shared thread-pool executor;
				// older releases use plain execute.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					enctask.executeOnExecutor(BackgroundTask.THREAD_POOL_EXECUTOR,
							myTaskParams);
				} else {
					enctask.execute(myTaskParams);
				}

			}
		}

	}

	/**
	 * Runs on the EncTask background thread and returns either "SUCCESS" or a user-facing message,
	 * where "" means nothing should be shown. On SUCCESS it fetches the device list as well, but
	 * it ignores that call's result, so "SUCCESS" is returned even if the device-list fetch fails.
	 */
	private String configureAccount(String strpvtkey) {

		SharedPreferences oPreferences = getActivity()
				.getApplicationContext()
				.getSharedPreferences("IBackupPrefFile", 0);

		// The current field value is the default, so a missing "servername" preference leaves the
		// previous server name in place.
		strEvsServerName = oPreferences.getString("servername",
				strEvsServerName);

		String strURL = "";
		if (!strEncStatus.equalsIgnoreCase("set")) {
			strURL = "https://" + strEvsServerName + "/sc/evs/configureAccount";
		} else {
			strURL = "https://" + strEvsServerName + "/sc/evs/validatePvtKey";
		}

		strUsername = oPreferences.getString("username", strUsername);
		strPassword = oPreferences.getString("password", strPassword);

		try {

			if (strpvtkey.equalsIgnoreCase("")) {
				encType = "default";
			} else {
				encType = "private";
			}

			in = OpenHttpConnectionForEncConfig(strURL, strUsername,
					strPassword, encType, strpvtkey);

			bout = new ByteArrayOutputStream();

			byte[] buf = new byte[1024];

			int len = 0;

			// Reads the whole reply into memory in 1024-byte chunks until the stream reports end
			// of data.
			while ((len = in.read(buf)) >= 0) {
				bout.write(buf, 0, len);

			}

			byte[] arrBuffer = bout.toByteArray();
			strStatus = new String(arrBuffer, "UTF-8");

			if (strStatus.trim().equals(""))
				return "Server not responding";

			// set string status in xml parser
			parser = new XMLParser(8, getActivity().getApplicationContext());
			parser.parseDocument(strStatus);
			strResponse = parser.getResponse();
			// The preferences are committed before the key is stored and the device list is
			// fetched. This means onCancel, which runs when the dialog is cancelled after success,
			// finds "set" and leaves the configuration alone.
			if (strResponse.equals("SUCCESS")) {
				SharedPreferences oPrefs = getActivity()
						.getSharedPreferences("IBackupPrefFile", 0);
				Editor oEdit = oPrefs.edit();
				oEdit.putString("configstatus", "set");
				oEdit.putString("configtype", "private");
				oEdit.putBoolean("isbackup", false);
				oEdit.putBoolean("isbackupallfrag", false);
				oEdit.commit();
				Utility.setEncryptedPvtKey(getActivity()
						.getApplicationContext(), strpvtkey);
				getPrivateXMLFromServer();

				return strResponse;

			} else if (strResponse.equalsIgnoreCase("ERROR")) {
				strResponse = parser.getErrorMessage();
				// A server-address error starts a background refresh of the server address, and
				// the empty return suppresses the toast.
				if (strResponse.indexOf("INVALID SERVER ADDRESS") != -1) {
					getServerThreadCall();
				}
				return "";
			} else if (strResponse.equalsIgnoreCase("error")) {
				return "Encryption Key is invalid";
			}
			return "";
		} catch (ClientProtocolException e) {
			return "Protocol not working(401 Unauthorised.) ";
		} catch (IOException e) {
			return "No Internet Connection";
		} catch (Exception e) {
			return "Operation failed.Try again.";
		} finally {
			// Any failure while closing, including a stream that was never opened, is swallowed so
			// it cannot replace the returned message.
			try {
				in.close();
				bout.close();
			} catch (Exception squish) {
			}
		}

	}

	// Open http connection for encryption
	private InputStream OpenHttpConnectionForEncConfig(String strURL,
			String username, String pwd, String enctype, String pvtkey)
			throws IOException {
		InputStream in = null;

		try {

			// The body is form-encoded; for example, a username of "a b" is sent as uid=a+b.
			// pvtkey is appended only when enctype is private.
			String strParameters = "uid=" + URLEncoder.encode(username, "UTF-8")
					+ "&pwd=" + URLEncoder.encode(pwd, "UTF-8") + "&enctype="
					+ URLEncoder.encode(enctype, "UTF-8");

			if (enctype.equalsIgnoreCase("private")) {
				strParameters += "&pvtkey=" + URLEncoder.encode(pvtkey, "UTF-8");
			}

			URL url = new URL(strURL);
			HttpsURLConnection httpConn = (HttpsURLConnection) url.openConnection();

			SSLSocketFactory sslFactory = null;
			try {
				// The SSL socket factory comes from Utility. Each certificate-setup failure is
				// rethrown as an IOException, but the outer catch below turns it into "No Internet
				// Connection".
				sslFactory =Utility.getSSLSocketFactory_Certificate(getActivity()
						.getApplicationContext());
				httpConn.setSSLSocketFactory(sslFactory);
			} catch (CertificateException e) {
				throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));

			}catch (NoSuchAlgorithmException e) {
				throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}catch ( KeyManagementException e) {
				throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}

			// Gzip is requested here, and the stream is wrapped in GZIPInputStream below only when
			// the server reports gzip content encoding.
			httpConn.setRequestMethod("POST");
			httpConn.setRequestProperty("Accept-Encoding", "gzip");
			httpConn.setUseCaches(false);
			httpConn.setDoInput(true);
			httpConn.setDoOutput(true);

			// Send request
			DataOutputStream wr = new DataOutputStream(
					httpConn.getOutputStream());
			wr.writeBytes(strParameters);
			wr.flush();
			wr.close();

			in = httpConn.getInputStream();
			String encoding = httpConn.getContentEncoding();
			if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
				in = new GZIPInputStream(in);
			}
		} catch (ClientProtocolException protocolException) {
			throw new ClientProtocolException(protocolException.getMessage());
		} catch (IOException ioException) {
			throw new IOException("No Internet Connection");
		}

		return in;

	}

	/**
	 * Runs on the UI thread, called from onPostExecute or from setActivity once the task has
	 * finished. It first dismisses the progress dialog shown by onPreExecute.
	 */
	private void onEncDefaultTaskCompleted() {

		removedialog();
		String result = enctask.getResult();
		Bundle bundle = getArguments();
		
		String strEncResult = result;
		if (strEncResult.equalsIgnoreCase("SUCCESS")) {
			// Clearing the flag stops onDestroy from reopening SetEncryptionDialog after this
			// successful cancel.
			shouldShowEncDialog = false;
			getDialog().cancel();
			// Without arguments, or with arguments whose shareid is null or empty, the user goes
			// to BackupallActivtiy marked as coming from signup; a non-empty shareid just closes
			// the dialog.
			if (bundle == null) {
				Intent PvtEncactivity = new Intent(getActivity().getApplicationContext(),
						BackupallActivtiy.class);
				PvtEncactivity.putExtra("isfromsignup", true);
				startActivity(PvtEncactivity);
			} else {
				String shareid = bundle.getString("shareid");
				boolean isfrombrowser = bundle.getBoolean("isfrombrowser");
				if(shareid == null || shareid.isEmpty()) {
					Intent PvtEncactivity = new Intent(getActivity().getApplicationContext(),
							BackupallActivtiy.class);
					PvtEncactivity.putExtra("isfromsignup", true);
					startActivity(PvtEncactivity);
				}
			}
		}else{
			
			// The flag stays true on this path, so onDestroy shows SetEncryptionDialog again. A
			// non-empty returned message is shown before the dialog closes.
			if (strEncResult != null && !strEncResult.equals("")) {
				Toast.makeText(getActivity().getApplicationContext(),
						strEncResult, Toast.LENGTH_LONG).show();
			}
			if(getDialog() != null) {
				getDialog().cancel();
			}
		}

	}

	/**
	 * Shows a DialogFragmentHandler under the tag "dialog", which is the same tag that
	 * removedialog and removeprivatedialog look up.
	 */
	void showDialog(int intId) {

		DialogFragmentHandler alert = new DialogFragmentHandler(intId);
		alert.show(getFragmentManager(), "dialog");
	}

	/**
	 * Dismisses the fragment tagged "dialog" only if its dialog is currently showing; any
	 * exception during lookup or dismissal is ignored.
	 */
	public void removedialog() {
		try {
			DialogFragment alert = (DialogFragment) getFragmentManager().findFragmentByTag("dialog");
			if(alert != null) {
				if(alert.getDialog() != null) {
					if (alert.getDialog().isShowing()) {
						alert.dismiss();
					}
				}
			}

		} catch (Exception e) {
		}

	}

	/**
	 * Unlike removedialog, this dismisses the tagged fragment whether or not its dialog is
	 * showing.
	 */
	public void removeprivatedialog() {

		DialogFragment alert = (DialogFragment) getFragmentManager().findFragmentByTag("dialog");
		if(alert != null) {
			alert.dismiss();
		}

	}

	/**
	 * Keeps a reference to the fragment that receives its result. mTaskCompleted together with
	 * setActivity lets a result that arrived while no fragment was set be delivered when a
	 * fragment is set again.
	 */
	private class EncTask extends BackgroundTask<String, Void, Void> {
		private PrivEncryptionDialog oTitlesFragment;
		private String strResult = "";
		private boolean mTaskCompleted;

		private EncTask(PrivEncryptionDialog oActedFragmentRef) {
			oTitlesFragment = oActedFragmentRef;
		}

		public String getResult() {
			// Returns "" until doInBackground has stored the result of configureAccount.
			return (strResult);
		}

		@Override
		protected void onPreExecute() {
			// Shows the progress dialog before the network work starts; onEncDefaultTaskCompleted
			// removes it through removedialog.
			showDialog(7);
		}

		@Override
		protected Void doInBackground(String... params) {
			strResult = configureAccount(params[0]);
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			// handle task completion
			mTaskCompleted = true;
			notifyActivityTaskCompleted();
		}

		private void setActivity(PrivEncryptionDialog activity) {
			oTitlesFragment = activity;
			// If the task already finished, the newly set fragment gets the result straight away.
			if (mTaskCompleted) {
				notifyActivityTaskCompleted();
			}
		}

		private void notifyActivityTaskCompleted() {
			if (null != oTitlesFragment) {
				oTitlesFragment.onEncDefaultTaskCompleted();
			}
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		SharedPreferences oPreferences = getActivity().getSharedPreferences(
				"IBackupPrefFile", 0);
		String configstatus = oPreferences.getString("configstatus", "");
		// When no successful configuration has been saved, cancelling wipes configstatus,
		// configtype and encpassword to "". After success, configstatus is "set", so these values
		// are kept.
		if (!configstatus.equalsIgnoreCase("set")) {
			Editor editor = oPreferences.edit();
			editor.putString("configstatus", "");
			editor.putString("configtype", "");
			editor.putString("encpassword", "");
			editor.commit();
		}
	}

	/**
	 * Refreshes the server address on a separate thread using the stored credentials; nothing
	 * waits for it or reads a result here.
	 */
	private void getServerThreadCall() {

		final Runnable mMessageThread = new Runnable() {

			@Override
			public void run() {

				SharedPreferences oPreferences = getActivity()
						.getSharedPreferences("IBackupPrefFile", 0);

				String Username = oPreferences.getString("username", "");
				String Password = oPreferences.getString("password", "");
				HttpUtils.getServerAddress(Username,
						Password, getActivity().getApplicationContext());

			}
		};

		Thread personaThread = new Thread(mMessageThread);
		personaThread.start();

	}

	@Override
	public void onDestroyView() {

		// For a retained instance, clearing the dismiss message stops the dialog from being
		// dismissed when its view is torn down during recreation.
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();
	}

	public void displaydata() {
	}

	/**
	 * Runs on the EncTask thread after a successful configuration. It returns "SUCCESS" after
	 * storing the device list, "ERROR" when the server set RESTORE_STATUS, "" after starting a
	 * server-address refresh, or an error message.
	 */
	private String getPrivateXMLFromServer() {


		String deviceid = Utility.getDeviceID(getActivity()
				.getApplicationContext());

		String devicename = Build.MODEL;

		SharedPreferences oPreferences = getActivity()
				.getSharedPreferences("IBackupPrefFile", 0);

		// get username & password from SharedPrefrences
		String strUsername = oPreferences.getString("username", "");
		;
		String strPassword = oPreferences.getString("password", "");
		;
		String strServerName = oPreferences.getString("servername", "");
		;
		String strEncPass  = oPreferences.getString("encpassword", "");
		// A stored encpassword is decrypted through Utility before it is sent; an empty one leaves
		// pvtkey out of the request.
		if((strEncPass != null) && (!strEncPass.equalsIgnoreCase(""))) {
			strEncPass = Utility.getDecryptedPvtKey(getActivity().getApplicationContext(),strEncPass);
		}


		String strStatus;

		String reqURL = "https://" + strServerName
				+ "/newibackup/appjsp/EVSLiteGetXml_async.jsp";
		InputStream in = null;
		ByteArrayOutputStream bout = null;

		try {

			in = OpenHttpConnectionForPrivateXML(reqURL, strUsername,
					strPassword, strEncPass);
			bout = new ByteArrayOutputStream();

			byte[] buf = new byte[1024];

			int len = 0;

			while ((len = in.read(buf)) >= 0) {
				bout.write(buf, 0, len);
			}

			byte[] arrBuffer = bout.toByteArray();
			strStatus = new String(arrBuffer, "UTF-8");

			if (strStatus.trim().equals("")) {
				return "Server not responding";
			} else if (strStatus.indexOf("INVALID SERVER ADDRESS") != -1) {
				getServerThreadCall();
				return "";
			}
			else if (!strRestoreStatus.equals("")) {
				return "ERROR";
			} else {

				ContactParser stringData = new ContactParser();
				stringData.parseDocument(strStatus, deviceid, devicename);

				List<String> strDevIDList = new ArrayList<String>();

				strDevIDList = stringData.getDeviceIDList();
				// A null list from the parser is replaced by an empty one, so DeviceList and later
				// readers never receive null.
				if (strDevIDList == null) {
					strDevIDList = new ArrayList<String>();
				}

				ArrayList<Hashtable<String, String>> alDeviceList = new ArrayList<Hashtable<String, String>>();

				alDeviceList = stringData.getDeviceList();

				if (alDeviceList == null) {
					alDeviceList = new ArrayList<Hashtable<String, String>>();
				}

				DeviceList.setDeviceList(alDeviceList);

				// The parser's string form of the devices is saved as the "devicelist" preference.
				String strDeviceList = stringData.getDevicesList();

				storeDeviceListInPreferences(strDeviceList);

				return "SUCCESS";
			}
		} catch (ClientProtocolException protocolException) {
			return "Protocol not working(401 Unauthorised.) ";
		} catch (IOException ioException) {
			return "No Internet Connection";
		} catch (Exception exception) {
			return "Operation failed.Try again.";
		} finally {
			try {
				in.close();
				bout.close();
			} catch (Exception squish) {
			}
		}

	}

	/**
	 * Opens the connection that fetches the device list XML.
	 * @param strURL
	 * @return InputStream
	 * @throws IOException
	 */
	private InputStream OpenHttpConnectionForPrivateXML(String strURL,
			String username, String pwd,String strEncPass) throws IOException {

		InputStream in = null;

		String deviceid = Utility.getDeviceID(getActivity()
				.getApplicationContext());

		String devicename = Build.MODEL;

		try {

			// url encode device name to handle space in device name
			String strNewDeviceName = URLEncoder.encode(devicename, "UTF-8");

			String strNewUName = URLEncoder.encode(username, "UTF-8");

			String strNewPwd = URLEncoder.encode(pwd, "UTF-8");

			String strType = "android";
			String encUTF8 = "UTF-8";

			String strType1 = URLEncoder.encode(strType, encUTF8);

			// Identifies the device by its ID and Build.MODEL; a model such as "Pixel 7" is sent
			// as Name=Pixel+7. calendar and android_folders are always yes.
			String strParameters = "uid=" + strNewUName + "&pwd=" + strNewPwd
					+ "&Type=" + strType1 + "&Identifier="
					+ URLEncoder.encode(deviceid, encUTF8) + "&Name="
					+ strNewDeviceName + "&calendar="
					+ URLEncoder.encode("yes", encUTF8) + "&android_folders="
					+ URLEncoder.encode("yes", encUTF8);
			
			if (! strEncPass.equals("")){
				strParameters += "&pvtkey="
						+ URLEncoder.encode(strEncPass, "UTF-8");
			}

			URL url = new URL(strURL);
			HttpsURLConnection httpConn = (HttpsURLConnection) url.openConnection();

			SSLSocketFactory sslFactory = null;

			try {
				sslFactory = Utility
						.getSSLSocketFactory_Certificate(getActivity()
								.getApplicationContext());
				httpConn.setSSLSocketFactory(sslFactory);
			} catch (CertificateException e) {
				throw new IOException(getActivity().getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(getActivity().getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(getActivity().getApplicationContext()
						.getResources()
						.getString(R.string.client_certificate_exception));
			}catch ( KeyManagementException e) {
				throw new IOException(getActivity().getApplicationContext().getResources().getString(R.string.client_certificate_exception));
			}

			httpConn.setRequestMethod("POST");
			httpConn.setRequestProperty("Accept-Encoding", "gzip");
			httpConn.setUseCaches(false);
			httpConn.setDoInput(true);
			httpConn.setDoOutput(true);

			// Send request
			DataOutputStream wr = new DataOutputStream(
					httpConn.getOutputStream());
			wr.writeBytes(strParameters);
			wr.flush();
			wr.close();

			// The header is read after the request body is written and before the response stream
			// is opened.
			strRestoreStatus = httpConn.getHeaderField("RESTORE_STATUS");

			if (strRestoreStatus == null) {
				strRestoreStatus = "";
			}

			in = httpConn.getInputStream();
			String encoding = httpConn.getContentEncoding();
			if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
				in = new GZIPInputStream(in);
			}
		} catch (ClientProtocolException protocolException) {
			throw new ClientProtocolException(protocolException.getMessage());
		} catch (IOException ioException) {
			throw new IOException("No Internet Connection");
		}

		return in;
	}

	private void storeDeviceListInPreferences(String strDetails) {

		SharedPreferences oPreferences = getActivity()
				.getSharedPreferences("IBackupPrefFile", 0);

		Editor oEdit = oPreferences.edit();
		oEdit.putString("devicelist", strDetails);
		// commit writes synchronously, which is acceptable here because this runs on the
		// background thread.
		oEdit.commit();
	}

	/**
	 * Builds the same device request as OpenHttpConnectionForPrivateXML, but with different
	 * parameter names (username and password instead of uid and pwd). It takes the identifier from
	 * the caller, sends no pvtkey, and leaves the default SSL socket factory in place.
	 */
	private InputStream OpenHttpConnectionForLogin(String strURL,
			String username, String pwd, String identifier) throws IOException {

		InputStream in = null;

		String deviceid = identifier;

		String devicename = Build.MODEL;

		try {

			// url encode device name to handle space in device name
			String strNewDeviceName = URLEncoder.encode(devicename, "UTF-8");

			String strNewUName = URLEncoder.encode(username, "UTF-8");

			String strNewPwd = URLEncoder.encode(pwd, "UTF-8");

			String strType = "android";
			String encUTF8 = "UTF-8";
			String strType1 = URLEncoder.encode(strType, encUTF8);

			String strParameters = "username=" + strNewUName + "&password="
					+ strNewPwd + "&Identifier="
					+ URLEncoder.encode(deviceid, encUTF8) + "&Type="
					+ strType1 + "&Name=" + strNewDeviceName + "&calendar="
					+ URLEncoder.encode("yes", encUTF8) + "&android_folders="
					+ URLEncoder.encode("yes", encUTF8);

			URL url = new URL(strURL);
			HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

			conn.setRequestMethod("POST");
			conn.setRequestProperty("Accept-Encoding", "gzip");
			conn.setUseCaches(false);
			conn.setDoInput(true);
			conn.setDoOutput(true);

			// Send request
			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
			wr.writeBytes(strParameters);
			wr.flush();
			wr.close();

			in = conn.getInputStream();
			String encoding = conn.getContentEncoding();
			if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
				in = new GZIPInputStream(in);
			}

		} catch (ClientProtocolException protocolException) {
			// As in the other openers, protocol errors keep their type and every other IOException
			// becomes "No Internet Connection".
			throw new ClientProtocolException(protocolException.getMessage());
		} catch (IOException ioException) {
			throw new IOException("No Internet Connection");

		}
		return in;
	}

}
