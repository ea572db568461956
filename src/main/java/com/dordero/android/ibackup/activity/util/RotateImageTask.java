/*
 * Asks the backup server to rotate an image at a given path by a given angle, off the UI thread.
 * doInBackground hands both values to rotateImage, which reads credentials from preferences, POSTs
 * them over HTTPS and parses the XML reply. On "SUCCESS" it also stores the new file size, version
 * and last-modified value from the first parsed entry. onPostExecute then passes the status, those
 * values and the angle to the RotateInterface. These fields are written on the background thread
 * and read on the UI thread after it.
 */
package com.dordero.android.ibackup.activity.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.dordero.android.ibackup.activity.R;
import com.dordero.android.ibackup.activity.interfaces.RotateInterface;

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
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;

public class RotateImageTask extends AsyncTask<String, Void, Void> {
	/**
	 * The first three are filled only on a successful reply and stay null otherwise.
	 */
	private String strFileSize, strVersion, strLMD, angle;
	private String strResult;
	Context myCon;
	/**
	 * Defaults to "0" unless the three-argument constructor supplies a value.
	 */
	public String isFromSync = "0";
	RotateInterface rotateInterface;

	public RotateImageTask(Context context, RotateInterface rotateInterface) {
		myCon = context;
		setActivity(rotateInterface);
	}

	public RotateImageTask(Context context, RotateInterface rotateInterface, String isFromSync) {
		myCon = context;
		this.isFromSync = isFromSync;
		setActivity(rotateInterface);
	}

	protected void onPreExecute() {
		super.onPreExecute();

	}

	public void setActivity(RotateInterface rotateInterface) {
		this.rotateInterface = rotateInterface;
	}

	@Override
	protected Void doInBackground(String... params) {
		// params[0] is the image path and params[1] the angle; both must be present.
		angle = params[1];
		// Receives "SUCCESS" on success, otherwise an error message or "".
		strResult = rotateImage(params[0], params[1]);
		return null;
	}

	String rotateImage(String path, String angle) {
		final String myUsername;
		final String myPassword;
		final String myServername;
		SharedPreferences prefs = myCon.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
		String strErrorMessage = "";
		String strResponse = "";

		myUsername = prefs.getString("username", "");
		myPassword = prefs.getString("password", "");
		final String strEnPassword = prefs.getString("encpassword", "");
		myServername = prefs.getString("servername", "");

		String strPvtKey = strEnPassword;
		// Only a non-empty stored key is decrypted; an empty one is sent empty.
		if ((strPvtKey != null) && (!strPvtKey.equals(""))) {
			strPvtKey = Utility.getDecryptedPvtKey(myCon, strEnPassword);

		}
		String urlStr = "https://" + myServername + "/sc/evs/rotate";

		InputStream is = null;
		ByteArrayOutputStream outputStream = null;
		try {

			is = OpenHttpConnectionForRotateImage(urlStr, myUsername, myPassword, path, angle, strPvtKey);

			// read response
			outputStream = new ByteArrayOutputStream();
			// Reads the whole reply into memory 1 KB at a time until end of stream.
			byte[] buffer = new byte[1024];
			int len = -1;

			while ((len = is.read(buffer)) >= 0) {
				outputStream.write(buffer, 0, len);
			}
			byte[] data = outputStream.toByteArray();
			String strParser = new String(data, "UTF-8");

			if (strParser.trim().equals("")) {
				strErrorMessage = "Server not responding";
			} else {
				XMLParser xmlParser = new XMLParser(8, myCon);
				xmlParser.parseDocument(strParser);
				strResponse = xmlParser.getResponse();
				// Exact, case-sensitive match, unlike the case-insensitive check in RenameTask.
				if (strResponse.equals("SUCCESS")) {
					// Assumes the first entry of the parsed list is a map with "filesize", "ver"
					// and "lmd" keys.
					Hashtable<String, String> hst = (Hashtable<String, String>) xmlParser.getTotalList().get(0);
					strFileSize = hst.get("filesize");
					strVersion = hst.get("ver");
					strLMD = hst.get("lmd");
					// Returning "SUCCESS" lets the same string serve as status and message.
					strErrorMessage = strResponse;
				} else {
					// After an invalid-address reply a background refresh starts and
					// strErrorMessage stays "", so the listener receives an empty status.
					if (strResponse.indexOf("INVALID SERVER ADDRESS") != -1)
						getServerThreadCall();
					else
						strErrorMessage = xmlParser.getErrorMessage();
				}

			}

		} catch (ClientProtocolException e) {
			// Placed before the IOException catch because ClientProtocolException is its subclass.
			strErrorMessage = "Protocol not working(401 Unauthorised.) ";
		} catch (IOException e1) {
			strErrorMessage = "No Internet Connection";
		} catch (Exception e2) {
			strErrorMessage = "Operation failed.Try again.";

		} finally {
			try {
				// Close errors are ignored, including the case where the stream was never opened.
				is.close();

				outputStream.close();

			} catch (Exception squish) {
			}
		}

		return strErrorMessage;

	}

	private InputStream OpenHttpConnectionForRotateImage(String urlStr, String userName, String password, String fpath, String angle, String pvtKey)
			throws ClientProtocolException, IOException {
String strErrorMessage = "";
try
{
	
		String params = "uid=" + URLEncoder.encode(userName, "UTF-8");
		params += "&pwd=" + URLEncoder.encode(password, "UTF-8");
		params += "&p=" + URLEncoder.encode(fpath, "UTF-8");
		params += "&angle=" + URLEncoder.encode(angle, "UTF-8");
		// pvtkey is always included; an empty key gives the field "&pvtkey=" with no value.
		params += "&pvtkey=" + URLEncoder.encode(pvtKey, "UTF-8");

		InputStream in = null;

		URL url = new URL(urlStr);
		HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();

		try {
			// Any certificate setup error becomes an IOException, which the outer catch renames to
			// "No Internet Connection".
			urlConnection.setSSLSocketFactory(Utility.getSSLSocketFactory_Certificate(myCon.getApplicationContext()));
		} catch (CertificateException e) {
			strErrorMessage = myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
			throw new IOException(strErrorMessage);
		} catch (NoSuchAlgorithmException e) {
			strErrorMessage = myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
			throw new IOException(strErrorMessage);
		} catch (KeyStoreException e) {
			strErrorMessage = myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
			throw new IOException(strErrorMessage);
		} catch (KeyManagementException e) {
			strErrorMessage = myCon.getApplicationContext().getResources().getString(R.string.client_certificate_exception);
			throw new IOException(strErrorMessage);
		}

		urlConnection.setRequestMethod("POST");
		urlConnection.setRequestProperty("Accept-Encoding", "gzip");
		urlConnection.setUseCaches(false);
		urlConnection.setDoInput(true);
		// Output must be enabled before getOutputStream is called.
		urlConnection.setDoOutput(true);

		DataOutputStream os = new DataOutputStream(urlConnection.getOutputStream());
		os.writeBytes(params);
		os.flush();
		os.close();

			in = urlConnection.getInputStream();
			// Wraps the stream only when the server declares gzip encoding.
			String contentEncoding = urlConnection.getContentEncoding();

			if (null != contentEncoding && contentEncoding.equalsIgnoreCase("gzip"))
				in = new GZIPInputStream(in);

		// The caller closes this stream.
		return in;
		
		}
	catch (ClientProtocolException e) {
		throw new ClientProtocolException( e.getMessage());
	} catch (IOException e1) {
		throw new IOException("No Internet Connection");
	} 
}

	@Override
	protected void onPostExecute(Void unused) {
		super.onPostExecute(unused);
		// Only the version is given a "" default; size and last-modified can still arrive as null.
		if (strVersion == null)
			strVersion = "";
		if (rotateInterface != null)
			rotateInterface.onRotateImageTaskCompleted(strResult, strLMD, strVersion, strFileSize, angle);

	}

	

	/**
	 * Fetches the current server address on a background thread.
	 */

	private void getServerThreadCall() {
		Runnable r = new Runnable() {
			public void run() {
				SharedPreferences prefs = myCon.getSharedPreferences("IBackupPrefFile", Context.MODE_PRIVATE);
				String username = prefs.getString("username", "");
				String pwd = prefs.getString("password", "");
				// Runs on its own thread that is not awaited, so the current rotation result is
				// already fixed.
				HttpUtils.getServerAddress(username, pwd, myCon);

			}
		};
		Thread ti = new Thread(r);
		ti.start();
	}

}
