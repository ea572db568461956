package com.dordero.android.ibackup.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.dordero.android.ibackup.activity.interfaces.CommonShareInterface;
import com.dordero.android.ibackup.activity.twitter.TweetTask;
import com.dordero.android.ibackup.activity.twitter.TwitterAuthenticateTask;
import com.dordero.android.ibackup.activity.twitter.TwitterWebviewFragment;
import com.dordero.android.ibackup.activity.util.CopyInterface;
import com.dordero.android.ibackup.activity.util.DownloadProcessInterface;
import com.dordero.android.ibackup.activity.util.ExportDialogFragment;
import com.dordero.android.ibackup.activity.util.GetTokenTask;
import com.dordero.android.ibackup.activity.util.MoveInterface;
import com.dordero.android.ibackup.activity.util.MultipleDeleteInterFace;
import com.dordero.android.ibackup.activity.util.RenameInterface;
import com.dordero.android.ibackup.activity.util.ShareSettingInterface;
import com.dordero.android.ibackup.activity.util.Utility;
import com.dordero.android.ibackup.activity.util.XMLParser;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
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

public class FileFragment extends Fragment 
implements SwipeRefreshLayout.OnRefreshListener,LoaderManager.LoaderCallbacks<Cursor>,
MultipleDeleteInterFace,
CopyInterface, RenameInterface,CommonShareInterface,ExportDialogFragment.ExportInterface,
TwitterAuthenticateTask.TwitterAuthenticateTaskInterface,TweetTask.TweetTaskInterface,TwitterWebviewFragment.TwitterCallBackInterface,ShareSettingInterface,
MoveInterface,
DownloadProcessInterface,PagerFragment.UpdateListAdapterInterface,GetTokenTask.GetTokenTaskInterface
{

	Activity act;

	Context context;

	OnItemSelectedListener mListener;
	
	private TextView textDialogSettings;
	private Dialog dialogForOpenSettings;

	GetQuotaTask getQuotaTask;

	
	/**
	 * Builds the permission group names shown in the rationale text. The list starts empty, so
	 * every contains() check is false and all six names are added in this order.
	 */
	private void showNeverAskAgainDialogForAndroid()
	{
		ArrayList<String> listPermission = new ArrayList<String>();
		if(!listPermission.contains("Phone"))
			listPermission.add("Phone");
		if(!listPermission.contains("Call Logs"))
			listPermission.add("Call Logs");
		if(!listPermission.contains("Sms"))
			listPermission.add("Sms");
		if(!listPermission.contains("Calendar"))
			listPermission.add("Calendar");
		if(!listPermission.contains("Storage"))
			listPermission.add("Storage");
		if(!listPermission.contains("Contact"))
			listPermission.add("Contact");

		// ArrayList.toString gives "[Phone, Call Logs, ...]"; stripping the brackets leaves
		// "Phone, Call Logs, Sms, Calendar, Storage, Contact".
		String listPermissionGroup= listPermission.toString().replace("[", "").replace("]", "");
		textDialogSettings.setText(getResources().getString(R.string.permission_deny_rationale)+" "+listPermissionGroup);
		// textDialogSettings and dialogForOpenSettings must already be set up, and the dialog
		// layout must contain R.id.button.
		Button button = (Button) dialogForOpenSettings.findViewById(R.id.button);
		button.setText("Open Settings");
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialogForOpenSettings.dismiss();
				Utility.startInstalledAppDetailsActivity(act);
			}
		});

		/*Show Dialog*/
		dialogForOpenSettings.show();
	}
	
	
	
	
	private String totalQuota;
	private String usedQuota;
	private String totalspace;
	private String usedspace;
	
	
	
	/**
	 * Performs blocking network I/O, so it must not run on the main thread. Returns "SUCCESS", an
	 * error message for display, or null when the server address was reported invalid.
	 */
	private String getAccQuota() {
		String result = null;
		OutputStream oStream = null;
		InputStream inputStream = null;
		
		
		SharedPreferences prefs = getActivity().getSharedPreferences("IBackupPrefFile", 0);
		 String idrivesync_username = prefs.getString("idrivesync_username", "");
		 String idrivesync_password = prefs.getString("idrivesync_password", "");
		 String idrivesync_server_address = prefs.getString("idrive_sync_server_address", idrivesync_password);
		 String pvtKey = prefs.getString("encpassword", "");
		 
		 
		 if (pvtKey != null && ! pvtKey.equalsIgnoreCase("")) { 
			 pvtKey  = Utility.getDecryptedPvtKey(getActivity(),pvtKey);
			 }

		String baseURL = "https://" + idrivesync_server_address
				+ "/sc/evs/getAccountQuota";

		try {
			inputStream = OpenHttpConnectionForServerAddressForQuota(baseURL, idrivesync_username,
					idrivesync_password,pvtKey);
			oStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];

			int bytesRead = 0;

			// read() returns -1 at end of stream, which ends the loop.
			while ((bytesRead = inputStream.read(buffer)) >= 0) {
				oStream.write(buffer, 0, bytesRead);
			}
			/**
			 * An empty response means the server is not responding.
			 * */
			byte[] byteResponse = ((ByteArrayOutputStream) oStream)
			.toByteArray();
			String sResonse = new String(byteResponse, "UTF-8");
			// A blank or whitespace-only body is reported before parsing is attempted.
			if (sResonse.trim().equals("")){
				result = "Server not responding";
				return result;
			}


			XMLParser parser = new XMLParser(8, getActivity());
			parser.parseDocument(sResonse);
			String successMessage = parser.getResponse();
			if (successMessage.equalsIgnoreCase("SUCCESS"))
			{
				ArrayList<Hashtable<String, String>> arrOfHash = parser.getTotalList();
				if(arrOfHash != null && arrOfHash.size() > 0) {
					Hashtable<String, String> accDetails = arrOfHash.get(0);

					String strTotalQuota = accDetails.get("totalquota");
					String strUsedQuota = accDetails.get("usedquota");
					String strFileCount=accDetails.get("filecount");

					// Quota values are stored only when totalquota is present. usedquota and
					// filecount are stored as returned, even if absent.
					if(strTotalQuota != null)
					{
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("synctotalquota", strTotalQuota);
						editor.putString("syncusedquota", strUsedQuota);
						editor.putString("syncfilecount", strFileCount);
						editor.commit();
					}
				}
				// SUCCESS is returned even when the list is empty. Callers then read whatever
				// quota values were stored earlier.
				result = "SUCCESS";
			} 
			else {
				// A server-address error leaves result null, so onQuotaTaskCompleted takes no
				// branch for it.
				if(successMessage.indexOf("INVALID SERVER ADDRESS") != -1){
					getServerThreadCall();
				}
				else
				{
					result = parser.getErrorMessage();
				}
			}

		} catch (ClientProtocolException e) {
			result = "Protocol not working(401 Unauthorised.) ";
		} catch (IOException e) {
			result = "No Internet Connection";
		} catch (Exception e) {
			result = "Operation failed.Try again.";
		} finally {
			try {
				if (inputStream != null)
					inputStream.close();
				if (oStream != null)
					oStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}



	/**
	 * 
	 * @param baseURL
	 * @param userName
	 * @param password
	 * @param pvtKey
	 * @return
	 * @throws IOException
	 */
	private InputStream OpenHttpConnectionForServerAddressForQuota(String baseURL, String userName,
			String password , String pvtKey) throws IOException {

		// Treating null as empty means the pvtkey field is left out of the body.
		if(pvtKey == null)
			pvtKey = "";

		InputStream in = null;
		URL url = null;
		HttpsURLConnection httpConnection = null;
		DataOutputStream dataOutputStream = null;
		String userNameNPassword = null;
		try {

			// Form-encoded POST body "uid=...&pwd=..." with each value URL-encoded as UTF-8.
			userNameNPassword = "uid=" + URLEncoder.encode(userName, "UTF-8") + "&pwd="
			+ URLEncoder.encode(password, "UTF-8");

			if(!pvtKey.equals("")){
				userNameNPassword += "&pvtkey=" + URLEncoder.encode(pvtKey, "UTF-8");
			}

			url = new URL(baseURL);
			httpConnection = (HttpsURLConnection) url.openConnection();

			try {
				// Certificate setup errors are wrapped as IOException. The outer catch below
				// replaces that message with "No Internet Connection".
				httpConnection.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(context.getApplicationContext()));
			} catch (CertificateException e) {
				throw new IOException(context.getApplicationContext()
						.getResources().getString(
								R.string.client_certificate_exception));
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(context.getApplicationContext()
						.getResources().getString(
								R.string.client_certificate_exception));
			} catch (KeyStoreException e) {
				throw new IOException(context.getApplicationContext()
						.getResources().getString(
								R.string.client_certificate_exception));
			} catch (KeyManagementException e) {
				throw new IOException(context.getApplicationContext()
						.getResources().getString(
								R.string.client_certificate_exception));
			}

			httpConnection.setRequestMethod("POST");
			httpConnection.setRequestProperty("Accept-Encoding", "gzip");
			httpConnection.setUseCaches(false);
			httpConnection.setDoInput(true);
			httpConnection.setDoOutput(true);

			// Write the POST body
			dataOutputStream = new DataOutputStream(httpConnection.getOutputStream());
			// The body must be fully written and closed before getInputStream(), which sends the
			// request.
			dataOutputStream.writeBytes(userNameNPassword);
			dataOutputStream.flush();
			dataOutputStream.close();

			in = httpConnection.getInputStream();

			String contentEncoding = null;
			contentEncoding = httpConnection.getContentEncoding();
			// Gzip is requested but only unwrapped when the server actually declares gzip
			// encoding.
			if (contentEncoding != null) {
				if (contentEncoding.equalsIgnoreCase("gzip")) {
					in =  new GZIPInputStream(in);
				}
			}
		} catch (ClientProtocolException e) {
			throw new ClientProtocolException(e.getMessage());
		} catch (IOException e) {
			throw new IOException("No Internet Connection");
		}
		return in;
	}

	/**
	 * Reads quota values that getAccQuota stored. If they are missing, the previous field values
	 * are kept. Both must parse as numbers, or parseDouble throws.
	 */
	public void onQuotaTaskCompleted() {
		// gets called after the account quota task is completed
		String result = getQuotaTask.getResult();
		if (result != null
				&& (result.equalsIgnoreCase("SUCCESS"))) {
			SharedPreferences prefs = getActivity().getSharedPreferences(
					"IBackupPrefFile", 0);
			totalQuota = (String) prefs.getString("synctotalquota",
					totalQuota);

			usedQuota = (String) prefs.getString(
					"syncusedquota", usedQuota);
			totalspace = getFileSize(totalQuota);

			usedspace = getFileSize(usedQuota);
			Double totalquota = Double.parseDouble(totalQuota);
			Double usedquota = Double.parseDouble(usedQuota);
			/*
			 * Ask for a quota upgrade when the used quota has reached
			 * the total quota.
			 */
			if (prefs.contains("totalQuotaWhenQuotaExceeded")) {
				// quota was already exceeded before
				if (!(Double.parseDouble(prefs.getString(
						"totalQuotaWhenQuotaExceeded", usedQuota)) < totalquota))
					ForFullQuota();

			} else if (!(usedquota < totalquota)) {// quota is full
				ForFullQuota();

			}
		} else if (result != null) {
			// Credential and account failures wipe all local data before asking the user to sign
			// in again.
			if ((result.toLowerCase().indexOf(
							"invalid username or password") != -1)
							|| (result.equalsIgnoreCase("INVALID PASSWORD")) || (result
									.equalsIgnoreCase("INVALID USER"))) {
				Utility.deleteAlldata(getActivity());
				Toast.makeText(
						getActivity(),
						"Enter a valid username/email or password to access your account",
						Toast.LENGTH_SHORT).show();
			}

			else if (result.equalsIgnoreCase("you are trying to access a canceled account.")) {
				Utility.deleteAlldata(getActivity());
				Toast.makeText(
						getActivity(),
						"Enter a valid username/email or password to access your account",
						Toast.LENGTH_SHORT).show();

			}
			else if(result.indexOf("INVALID SERVER ADDRESS") != -1){
				getServerThreadCall();
			}

			else if(result.equalsIgnoreCase("AUTHENTICATION FAILED")){
				Utility.deleteAlldata(getActivity().getApplicationContext());
				Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.MSG_AUTHEHTICATION_FAILED));

			}

			else if(result.equalsIgnoreCase("ACCOUNT NOT YET CONFIGURED")){
				Utility.deleteAlldata(getActivity().getApplicationContext());
				Utility.showToast(getActivity().getApplicationContext(), getActivity().getResources().getString(R.string.account_not_yet_configured));	
			}

			else if((result).indexOf("Your account is temporarily unavailable") != -1) {
				Utility.showToast(getActivity(), getResources().getString(R.string.ERROR_ACCOUNT_MAINTENANCE));
			}
		}
	}

	/**
	 * Formats a byte count in binary units with two decimals, for example 1610612736 gives "1.5
	 * GB". doubleValue() drops trailing zeros. The boundaries are strict, so exactly 1073741824
	 * gives "1024.0 MB". An unparsable value gives "0.0 KB".
	 */
	private String getFileSize(String quota) {
		double sQuota = 0.0;
		String quotavalue = null;

		try {
			sQuota = Double.valueOf(quota).doubleValue();
		} catch (Exception e) {
		}
		if (sQuota > 1073741824.0) {
			double sDouble = (((double) sQuota) / (1073741824.0));
			quotavalue = (new BigDecimal(sDouble).setScale(2,
					BigDecimal.ROUND_HALF_UP)).doubleValue()
					+ " GB";
		} else if (sQuota > 1048576.0) {
			double sDouble = (((double) sQuota) / (1048576.0));
			quotavalue = (new BigDecimal(sDouble).setScale(2,
					BigDecimal.ROUND_HALF_UP)).doubleValue()
					+ " MB";
		} else {
			double sDouble = (((double) sQuota) / (1024.0));
			quotavalue = (new BigDecimal(sDouble).setScale(2,
					BigDecimal.ROUND_HALF_UP)).doubleValue()
					+ " KB";
		}
		return quotavalue;
	}

	/**
	 * For Quota Full
	 */
	private void ForFullQuota() {
		// When the account counts as upgraded, the full-quota flag is cleared instead of showing
		// the dialog.
		boolean isUpgraded = Utility.isAccountUpgraded(getActivity(), usedQuota,
				totalQuota);
		if (!isUpgraded) {
			showUpgradeDialog(23);
		} else {
			SharedPreferences prefs = getActivity().getSharedPreferences("IBackupPrefFile", 0);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("issyncquotafull", "false");
			editor.commit();
		}
	}

	public interface OnItemSelectedListener {
		public void onItemSelected(int Key, String Value,String Status,String ContentType,String ThumbnailFile);
		public void updatePagerFragment(int Key, String Value);
		public void updatePagerFragment(int Key, String Value,String Status);
		public void removePager1();
	
	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {

			act=activity;
			// The host activity must implement OnItemSelectedListener. Otherwise attaching fails
			// with a ClassCastException naming that requirement.
			mListener = (OnItemSelectedListener) activity;
			context = activity.getApplicationContext();
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnItemSelectedListener");
		}

	}
}
